package com.linecorp.advertise.family.api;

/**
 * The interface of advertise url executer.
 */
public interface IAdvertiseUrlExecuter {
}
