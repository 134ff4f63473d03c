package com.ralnoro.ep.sascoder.utilities.pool;

/**
 * What a pool needs of any object it holds.
 */
public interface IPoolable {

    enum Status { Expired }

    enum Priority { }

    String getID();

    void setID(String id);

    Status getStatus();

    void setStatus(Status status);

    Priority getPriority();

    void setPriority(Priority priority);

    boolean getIdleSinceLastTimeout();

    void setIdleSinceLastTimeout(boolean idle);

    void kill();

    void close();
}
