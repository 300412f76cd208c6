/*
 * Point-of-interest type; it declares no fields or methods.
 */
package com.alverel.location;

public class Poi {
}
