package com.alnovia.renderfilter.utils;

import java.io.Serializable;
import java.io.Writer;

/**
 * {@link Writer} implementation that outputs to a {@link StringBuilder}.
 *
 * <p>This implementation is not thread-safe.</p>
 *
 */
public class StringBuilderWriter extends Writer implements Serializable {
    private static final long serialVersionUID = -146927496096066153L;
    /**
     * All output goes here. When a builder is passed in, it is the caller's own instance, so the
     * caller sees every write.
     */
    private final StringBuilder builder;

    /**
     * Constructs a new instance backed by a {@link StringBuilder} with default capacity.
     */
    public StringBuilderWriter() {
        this.builder = new StringBuilder();
    }

    /**
     * Constructs a new instance backed by a {@link StringBuilder} with the specified capacity.
     *
     * @param capacity The initial capacity of the underlying {@link StringBuilder}
     */
    public StringBuilderWriter(final int capacity) {
        this.builder = new StringBuilder(capacity);
    }

    /**
     * Constructs a new instance with the specified {@link StringBuilder}.
     *
     * <p>If {@code builder} is null, a new, empty {@link StringBuilder} will be
     * used.</p>
     *
     * @param builder The String builder. May be null.
     */
    public StringBuilderWriter(final StringBuilder builder) {
        this.builder = builder != null ? builder : new StringBuilder();
    }

    /**
     * Append a single character to this Writer.
     *
     * @param value The character to append
     * @return This writer instance
     */
    @Override
    public Writer append(final char value) {
        builder.append(value);
        return this;
    }

    /**
     * Append a character sequence to this Writer.
     *
     * @param value The character sequence to append
     * @return This writer instance
     */
    @Override
    public Writer append(final CharSequence value) {
        // A null value appends the four characters "null". This differs from write(String), which
        // skips null.
        builder.append(value);
        return this;
    }

    /**
     * Appends a subsequence of the specified character sequence to this Writer.
     *
     * @param value The character sequence from which a subsequence will be appended. If {@code value} is {@code null},
     * then characters will be appended as if {@code value} contained the four characters {@code "null"}.
     * @param start The index of the first character in the subsequence
     * @param end The index of the character following the last character in the subsequence
     * @return This writer instance
     * @throws IndexOutOfBoundsException If {@code start} or {@code end} are negative, {@code start} is greater than
     * {@code end}, or {@code end} is greater than {@code value.length()}
     */
    @Override
    public Writer append(final CharSequence value, final int start, final int end) {
        // Range checks on start and end are done by StringBuilder.append, which throws
        // IndexOutOfBoundsException.
        builder.append(value, start, end);
        return this;
    }

    /**
     * Closing the writer has no effect
     */
    @Override
    public void close() {
        // no need to close the builder
    }

    /**
     * Flushing the writer has no effect
     */
    @Override
    public void flush() {
    }

    /**
     * <p>Write a String to the StringBuilder.
     * {@code null} is written as an empty value.</p>
     *
     * @param value The value to write
     */
    @Override
    public void write(final String value) {
        // Null writes nothing, unlike append(CharSequence), which writes "null".
        if (value != null) {
            builder.append(value);
        }
    }

    /**
     * Write a portion of a character array to the StringBuilder.
     *
     * @param value  The value to write
     * @param offset The index of the first character
     * @param length The number of characters to write
     */
    @Override
    public void write(final char[] value, final int offset, final int length) {
        // A null array writes nothing. An out-of-range offset or length throws
        // IndexOutOfBoundsException from StringBuilder. Writer overloads not overridden here, such
        // as write(int), route through this method.
        if (value != null) {
            builder.append(value, offset, length);
        }
    }

    /**
     * Returns the underlying builder.
     *
     * @return The underlying builder
     */
    public StringBuilder getBuilder() {
        // This is the live builder, not a snapshot, so later writes show up in it.
        return builder;
    }

    /**
     * Returns {@link StringBuilder#toString()}.
     *
     * @return The contents of the String builder.
     */
    @Override
    public String toString() {
        return builder.toString();
    }
}
