package com.garsavex.helpers;

/**
 * A function from one value to another, for the helpers in {@link CollectionUtils}.
 */
public interface Mapper<I, O> {

    /**
     * Parses a string as a decimal integer; a string that is not an integer maps to null.
     */
    Mapper<String, Integer> STRING_INTEGER_MAPPER = new Mapper<String, Integer>() {
        @Override
        public Integer apply(String input) {
            if (input == null) {
                return null;
            }
            try {
                return Integer.valueOf(input.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    };

    O apply(I input);
}
