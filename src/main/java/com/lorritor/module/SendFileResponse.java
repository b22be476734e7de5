package com.lorritor.module;

/**
 * Answer to an upload: the name the server gave the file.
 */
public class SendFileResponse extends BaseResponse {
    /**
     * Filled from the answer's "filename" key. It is null when the key is absent.
     */
    public String filename;
}
