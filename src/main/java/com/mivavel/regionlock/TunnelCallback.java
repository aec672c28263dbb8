package com.mivavel.regionlock;

public interface TunnelCallback
{
}
