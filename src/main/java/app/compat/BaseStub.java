/*
 * Declares an empty public abstract class with no members to inherit.
 */
package app.compat;

public abstract class BaseStub {}
