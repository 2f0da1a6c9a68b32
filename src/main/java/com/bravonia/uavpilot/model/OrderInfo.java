/*
 * Declares an empty model type with no fields or behaviour.
 */
package com.bravonia.uavpilot.model;

public class OrderInfo {
}
