/*
 * Empty singleton with no members, usable only as a unique marker value.
 */
package com.cleversolutions.internal

internal object EmptyMarker
