/*
 * Scores a module matrix with four penalty rules of the kind used to choose among the eight
 * QR-code data masks, and gives the mask conditions themselves. Each rule reads the backing array
 * of b through c() and returns an int. a(int,int,int) tells, for a mask number, whether the cell
 * at (x,y) matches that mask's condition.
 */
package com.google.zxing.f.c;

final class d {
    // penalty for runs of equal cells, horizontally and vertically
    static int a(b matrix) {
        return a(matrix, true) + a(matrix, false);
    }

    // penalty for 2x2 blocks of equal cells
    static int b(b matrix) {
        byte[][] array = matrix.c();
        int width = matrix.b();
        int height = matrix.a();
        int penalty = 0;

        for (int y = 0; y < height - 1; ++y) {
            for (int x = 0; x < width - 1; ++x) {
                byte value = array[y][x];
                // Overlapping blocks count separately: a uniform 3x3 area holds four 2x2 blocks
                // and scores 12.
                if (value == array[y][x + 1] && value == array[y + 1][x] && value == array[y + 1][x + 1]) {
                    ++penalty;
                }
            }
        }

        return 3 * penalty;
    }

    // penalty for finder-like 1:1:3:1:1 patterns
    static int c(b matrix) {
        byte[][] array = matrix.c();
        int width = matrix.b();
        int height = matrix.a();
        int penalty = 0;

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                byte[] row = array[y];
                // Matches 1011101 with four cells holding no 1 on at least one side; each match,
                // in a row or in a column, adds 40.
                if (x + 6 < width && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1 && row[x + 4] == 1 && row[x + 5] == 0 && row[x + 6] == 1 && (a(row, x - 4, x) || a(row, x + 7, x + 11))) {
                    ++penalty;
                }

                if (y + 6 < height && array[y][x] == 1 && array[y + 1][x] == 0 && array[y + 2][x] == 1 && array[y + 3][x] == 1 && array[y + 4][x] == 1 && array[y + 5][x] == 0 && array[y + 6][x] == 1 && (a(array, x, y - 4, y) || a(array, x, y + 7, y + 11))) {
                    ++penalty;
                }
            }
        }

        return penalty * 40;
    }

    private static boolean a(byte[] row, int from, int to) {
        // The range is clipped to the row, so a pattern touching the edge sees an empty range
        // there and counts as having clear space; e.g. x=0 checks nothing on the left and returns
        // true.
        from = Math.max(from, 0);
        to = Math.min(to, row.length);

        for (int x = from; x < to; ++x) {
            if (row[x] == 1) {
                return false;
            }
        }

        return true;
    }

    private static boolean a(byte[][] matrix, int column, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, matrix.length);

        for (int y = from; y < to; ++y) {
            if (matrix[y][column] == 1) {
                return false;
            }
        }

        return true;
    }

    // penalty for an unbalanced share of dark cells
    static int d(b matrix) {
        byte[][] array = matrix.c();
        int width = matrix.b();
        int height = matrix.a();
        int ones = 0;

        int total;
        for (total = 0; total < height; ++total) {
            byte[] bytesY = array[total];

            for (int xx = 0; xx < width; ++xx) {
                if (bytesY[xx] == 1) {
                    ++ones;
                }
            }
        }

        total = matrix.a() * matrix.b();
        // Measures the distance from half dark in whole 5% steps, because integer division drops
        // the remainder. Example: 441 cells with 260 ones give |520-441|=79, then 790/441=1, times
        // 10 = 10.
        return Math.abs(ones * 2 - total) * 10 / total * 10;
    }

    static boolean a(int maskPattern, int x, int y) {
        int intermediate;
        // Returns true when the pattern's expression is 0 at (x,y), with integer division in
        // pattern 4; e.g. pattern 0 at (1,1) gives (1+1)%2=0, so true. Mask numbers outside 0..7
        // throw.
        switch (maskPattern) {
            case 0:
                intermediate = (y + x) % 2;
                break;
            case 1:
                intermediate = y % 2;
                break;
            case 2:
                intermediate = x % 3;
                break;
            case 3:
                intermediate = (y + x) % 3;
                break;
            case 4:
                intermediate = (y / 2 + x / 3) % 2;
                break;
            case 5:
                intermediate = (y * x & 1) + y * x % 3;
                break;
            case 6:
                intermediate = (y * x % 2 + y * x % 3) % 2;
                break;
            case 7:
                intermediate = (y * x % 3 + (y + x) % 2) % 2;
                break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }

        return intermediate == 0;
    }

    private static int a(b matrix, boolean isHorizontal) {
        int numLines = isHorizontal ? matrix.a() : matrix.b();
        int lineLength = isHorizontal ? matrix.b() : matrix.a();
        byte[][] array = matrix.c();
        int penalty = 0;

        for (int i = 0; i < numLines; ++i) {
            int runLength = 0;
            // No 0 or 1 cell equals -1, so each line opens a new run at its first cell.
            byte prevBit = -1;

            for (int j = 0; j < lineLength; ++j) {
                byte bit = isHorizontal ? array[i][j] : array[j][i];
                if (bit == prevBit) {
                    ++runLength;
                } else {
                    if (runLength >= 5) {
                        // A run of n>=5 adds n-2: five in a row adds 3, seven adds 5. The check
                        // runs at each change of value and again after the loop, so a run that
                        // ends at the end of the line still counts.
                        penalty += runLength - 5 + 3;
                    }

                    runLength = 1;
                    prevBit = bit;
                }
            }

            if (runLength >= 5) {
                penalty += runLength - 5 + 3;
            }
        }

        return penalty;
    }
}
