/*
 * A HashMap from string keys to values of any type, used for request params; its iteration order
 * is not fixed.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;

public class MRGSMap extends HashMap<String, Object> {
}
