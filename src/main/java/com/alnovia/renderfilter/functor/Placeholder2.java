/*
 * Declares an empty final class with no members and no behavior.
 */
package com.alnovia.renderfilter.functor;

@SuppressWarnings("unused")
public final class Placeholder2 {
}
