package com.mivavel.regionlock;

/** Class whose monitor gates tunnel start and teardown. */
public final class StartGate {
}
