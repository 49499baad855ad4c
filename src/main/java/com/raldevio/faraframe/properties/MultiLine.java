package com.raldevio.faraframe.properties;

/**
 * This is used by field impl to determine if the field is multi-line or not
 * Multi-line fields are usually implemented using textarea
 */
public class MultiLine {

}
