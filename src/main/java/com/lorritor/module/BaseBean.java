package com.lorritor.module;

/**
 * Base of the request beans that are serialised with Gson.
 */
public class BaseBean {
}
