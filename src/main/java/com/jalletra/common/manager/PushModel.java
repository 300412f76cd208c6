/*
 * Empty class that fills PushManager's model type parameter.
 */
package com.jalletra.common.manager;

public class PushModel {

}
