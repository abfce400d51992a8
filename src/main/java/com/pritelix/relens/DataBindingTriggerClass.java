/*
 * Declares an empty class with no fields or methods.
 */
package com.pritelix.relens;

public class DataBindingTriggerClass {
}
