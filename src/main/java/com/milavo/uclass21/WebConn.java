/*
 * A class with no fields or methods.
 */
package com.milavo.uclass21;

public class WebConn {
}
