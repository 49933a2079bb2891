/*
 * Declares an empty public class with no fields or methods.
 */
package com.zentanix.player;

public class DataBindingTriggerClass {
}
