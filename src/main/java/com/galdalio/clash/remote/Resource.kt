package com.galdalio.clash.remote

/** Holder of a remote service handle; callers only declare it. */
class Resource<T>
