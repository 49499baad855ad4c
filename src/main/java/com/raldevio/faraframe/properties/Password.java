package com.raldevio.faraframe.properties;

/**
 *
 * This class is used for generating a hidden field which its value is placed in
 * a Swing password text field in property editor
 */
public class Password {
}
