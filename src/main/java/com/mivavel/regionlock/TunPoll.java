package com.mivavel.regionlock;

import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

public final class TunPoll {
    /** Waits up to 500 ms for the tun fd to be readable: above 0 ready, 0 timed out, below 0 failed. */
    public static int waitReadable(int fd) {
        // fromFd duplicates the fd, so closing the duplicate leaves the tun's own fd open.
        try (ParcelFileDescriptor dup = ParcelFileDescriptor.fromFd(fd)) {
            StructPollfd pollFd = new StructPollfd();
            pollFd.fd = dup.getFileDescriptor();
            pollFd.events = (short) OsConstants.POLLIN;
            return Os.poll(new StructPollfd[] { pollFd }, 500);
        } catch (Exception e) {
            // A failed dup or poll, such as on an fd already closed, reads as failed.
            return -1;
        }
    }
}
