package com.teldedex.batteryguru.dummy;

/**
 * Placeholder content for the fragments' list interaction callbacks. No list hands an item to
 * them yet, so the item carries nothing.
 */
public class DummyContent {

    public static class DummyItem {
    }
}
