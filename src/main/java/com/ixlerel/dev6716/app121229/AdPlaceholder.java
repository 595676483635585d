/*
 * Declares an empty final class with no fields or methods.
 */
package com.ixlerel.dev6716.app121229;

public final class AdPlaceholder {
}
