/*
 * Pairs a job id with its timestamp for the agent; equality and hashCode use only the id, so two
 * proxies that share an id are equal whatever their timestamps.
 */
package com.calnera.fcs.common;

public final class JobProxy
{
    final long _timeStamp;
    final long _id;

    public JobProxy(long id, long timeStamp) {
        _timeStamp = timeStamp;
        _id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof JobProxy))
            return false;
        JobProxy oj = (JobProxy) obj;
        return _id == oj._id;
    }

    @Override
    public int hashCode() {
        return (int) (_id ^ (_id >>> 32));
    }
}
