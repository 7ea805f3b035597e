/*
 * Declares a member-less abstract class; code can only subclass it.
 */
package com.prirodor.firered;

public abstract class BaseStub {}
