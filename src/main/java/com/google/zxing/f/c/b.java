/*
 * Stores a width-by-height grid of byte cells row by row as a[y][x], while every accessor takes x
 * before y. c() hands out the backing array itself, so reads and writes through it act on the
 * matrix directly.
 */
package com.google.zxing.f.c;

public final class b {
    // cells, indexed [y][x]
    private final byte[][] a;
    // width
    private final int b;
    // height
    private final int c;

    public b(int width, int height) {
        this.a = new byte[height][width];
        this.b = width;
        this.c = height;
    }

    // height
    public int a() {
        return this.c;
    }

    // width
    public int b() {
        return this.b;
    }

    public byte a(int x, int y) {
        return this.a[y][x];
    }

    public byte[][] c() {
        return this.a;
    }

    public void a(int x, int y, int value) {
        // The int is narrowed to a byte, so values outside -128..127 wrap.
        this.a[y][x] = (byte) value;
    }

    public void a(int x, int y, boolean value) {
        this.a[y][x] = (byte) (value ? 1 : 0);
    }

    // fills every cell with the given value
    public void a(byte value) {
        for (int y = 0; y < this.c; ++y) {
            for (int x = 0; x < this.b; ++x) {
                this.a[y][x] = value;
            }
        }

    }

    @Override
    public String toString() {
        // Each cell prints as two characters: 0 and 1 as " 0" and " 1", any other value as two
        // spaces. For example, a 2x1 grid holding 1 and 0 prints " 1 0" followed by a newline.
        StringBuilder result = new StringBuilder(2 * this.b * this.c + 2);

        for (int y = 0; y < this.c; ++y) {
            for (int x = 0; x < this.b; ++x) {
                switch (this.a[y][x]) {
                    case 0:
                        result.append(" 0");
                        break;
                    case 1:
                        result.append(" 1");
                        break;
                    default:
                        result.append("  ");
                }
            }

            result.append('\n');
        }

        return result.toString();
    }
}
