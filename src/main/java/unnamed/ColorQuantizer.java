/*
 * Reduces a buffer of 3-byte pixels to a 256-colour palette using a self-organising network of 256
 * neurons. quantize runs the steps in the order they need: learn trains the neuron colours on a
 * strided sample of pixels, unbiasNetwork scales them back to byte range and stamps each neuron
 * with its palette slot, buildIndex sorts the neurons by component 1 and builds a lookup table,
 * and getColorTable emits the palette in slot order. findClosestIndex reads the sorted network and
 * netIndex, so it gives valid slots only after those steps have run. freq, bias and radPower are
 * training state shared by learn and its helpers.
 */
package unnamed;

// Neural-network colour quantizer that reduces pixels to a 256-entry palette.
class ColorQuantizer {
    /**
     * Each of the 256 rows holds three colour components in the order the pixel bytes are read,
     * scaled by 16 during training; after unbiasNetwork, slot 3 holds the row's palette index, and
     * buildIndex carries it along while sorting.
     */
    protected int[][] network;
    /**
     * Maps a component-1 value 0..255 to the sorted row where findClosestIndex starts its search;
     * filled by buildIndex.
     */
    protected int[] netIndex = new int[256];
    /**
     * bias (kept scaled by 4096) and freq are set here and changed only by findWinner.
     */
    protected int[] bias = new int[256];
    protected int[] freq = new int[256];
    /**
     * Move strength for a neighbour at distance m from the winner, later divided by 262144; sized
     * for the starting radius of 32.
     */
    protected int[] radPower = new int[32];
    /**
     * Three bytes per pixel; pixelLength is the byte count and should be a multiple of 3 so that
     * j, j+1 and j+2 in learn stay inside the buffer.
     */
    protected byte[] pixels;
    protected int pixelLength;
    protected int sampleFactor;
    protected int alphaDecay;

    public ColorQuantizer(byte[] pixels, int pixelLength, int sampleFactor) {
        int i;
        this.pixels = pixels;
        this.pixelLength = pixelLength;
        this.sampleFactor = sampleFactor;
        this.network = new int[256][];
        for (i = 0; i < 256; i++) {
            this.network[i] = new int[4];
            int[] p = this.network[i];
            // Starts the neurons as a grey ramp in the ×16 scale: neuron i gets i*16 in every
            // component, so neuron 255 gets 4080.
            int v = (i << 12) / 256;
            p[2] = v;
            p[1] = v;
            p[0] = v;
            // With freq at 256, freq>>10 is 0, so a neuron's freq and bias only start drifting
            // after about 12 wins of +64 lift freq to 1024.
            this.freq[i] = 256;
            this.bias[i] = 0;
        }
    }

    public byte[] getColorTable() {
        byte[] ct = new byte[768];
        int[] index = new int[256];
        for (int i = 0; i < 256; i++) {
            // network[i][3] is a palette slot, so this inverts the sort: index[slot] gives the row
            // that now holds that slot.
            index[this.network[i][3]] = i;
        }
        int k = 0;
        for (int i = 0; i < 256; i++) {
            int j = index[i];
            ct[k++] = (byte) this.network[j][0];
            ct[k++] = (byte) this.network[j][1];
            ct[k++] = (byte) this.network[j][2];
        }
        return ct;
    }

    public void buildIndex() {
        int q;
        int[] n;
        int start = 0;
        int previouscol = 0;
        // Selection sort by component 1, swapping all four fields so each row keeps its slot
        // number.
        for (int i = 0; i < 256; i++) {
            int smallpos = i;
            int smallval = this.network[i][1];
            for (int j = i + 1; j < 256; j++) {
                q = this.network[j][1];
                if (q < smallval) {
                    smallpos = j;
                    smallval = q;
                }
            }
            n = this.network[smallpos];
            if (i != smallpos) {
                q = n[0];
                n[0] = this.network[i][0];
                this.network[i][0] = q;
                q = n[1];
                n[1] = this.network[i][1];
                this.network[i][1] = q;
                q = n[2];
                n[2] = this.network[i][2];
                this.network[i][2] = q;
                q = n[3];
                n[3] = this.network[i][3];
                this.network[i][3] = q;
            }
            // When a new value starts, the finished run's value points at the middle of that run
            // and skipped values point at the new run's first row. Example: value 10 at rows 4..7
            // and 14 from row 8 gives netIndex[10] = (4+8)>>1 = 6 and netIndex[11..13] = 8.
            if (smallval != previouscol) {
                this.netIndex[previouscol] = (start + i) >> 1;
                for (int j = previouscol + 1; j < smallval; j++) {
                    this.netIndex[j] = i;
                }
                previouscol = smallval;
                start = i;
            }
        }
        this.netIndex[previouscol] = (start + 255) >> 1;
        for (int i = previouscol + 1; i < 256; i++) {
            this.netIndex[i] = 255;
        }
    }

    public void learn() {
        // Inputs under 1509 bytes are sampled whole, with the stride of 3 chosen below.
        if (this.pixelLength < 1509) {
            this.sampleFactor = 1;
        }
        // A larger sampleFactor slows the learning-rate decay: sampleFactor 10 gives 30 + 3 = 33,
        // so alpha loses about 1/33 per round.
        this.alphaDecay = (this.sampleFactor - 1) / 3 + 30;
        byte[] pixels = this.pixels;
        int lengthCount = this.pixelLength;
        // delta splits the samples into about 100 rounds; for example 300000 bytes at sampleFactor
        // 10 give 10000 samples and a round every 100.
        int samplepixels = this.pixelLength / (this.sampleFactor * 3);
        int i = 0;
        int delta = samplepixels / 100;
        int j = 0;
        int alpha = 1024;
        // radius is kept scaled by 64; rad is the neighbourhood size actually used
        int radius = 2048;
        int rad = 32;
        for (i = 0; i < rad; i++) {
            // With rad 32 and alpha 1024, index 0 gives 262144 (a full move) and index 1 gives 255
            // * 1024 = 261120 after the integer division.
            this.radPower[i] = ((rad * rad) - (i * i)) * 256 / (rad * rad) * alpha;
        }
        // The stride is three times 499, 491, 487 or 503: the first of the first three that does
        // not divide pixelLength, or 1509 if all three do. Being a multiple of 3, it stays on
        // pixel boundaries.
        int step = this.pixelLength < 1509 ? 3 : this.pixelLength % 499 != 0 ? 1497 : this.pixelLength % 491 != 0 ? 1473 : this.pixelLength % 487 != 0 ? 1461 : 1509;
        i = 0;
        while (i < samplepixels) {
            // Scaled by 16 to match the neurons' scale.
            int b = (pixels[j + 0] & 255) << 4;
            int g = (pixels[j + 1] & 255) << 4;
            int r = (pixels[j + 2] & 255) << 4;
            int winner = findWinner(b, g, r);
            updateNeuron(alpha, winner, b, g, r);
            if (rad != 0) {
                updateNeighbors(rad, winner, b, g, r);
            }
            j += step;
            // step never exceeds pixelLength here, so one subtraction brings j back into range.
            if (j >= lengthCount) {
                j -= this.pixelLength;
            }
            i++;
            if (delta == 0) {
                delta = 1;
            }
            if (i % delta == 0) {
                // Example: radius 2048 loses 68 to become 1980, so rad becomes 1980>>6 = 30; once
                // rad falls to 1 or less, neighbour updates stop.
                alpha -= alpha / this.alphaDecay;
                radius -= radius / 30;
                rad = radius >> 6;
                if (rad <= 1) {
                    rad = 0;
                }
                for (int k = 0; k < rad; k++) {
                    this.radPower[k] = ((rad * rad) - (k * k)) * 256 / (rad * rad) * alpha;
                }
            }
        }
    }

    public int findClosestIndex(int b, int g, int r) {
        // Rows are sorted by component 1, so i scans up and j scans down from the start row. A
        // direction stops once its component-1 gap alone reaches the best total distance, since
        // rows further on can only be farther on that axis. g must be 0..255.
        int i = this.netIndex[g];
        int j = i - 1;
        // 1000 exceeds the largest possible sum 3 * 255 = 765, so the first row examined always
        // becomes the best.
        int mindist = 1000;
        int bestIndex = -1;
        while (true) {
            if (i >= 256 && j < 0) {
                return bestIndex;
            }
            int dist;
            int blueDist;
            int redDist;
            if (i < 256) {
                int[] p = this.network[i];
                dist = p[1] - g;
                if (dist >= mindist) {
                    i = 256;
                } else {
                    i++;
                    if (dist < 0) {
                        dist = -dist;
                    }
                    blueDist = p[0] - b;
                    if (blueDist < 0) {
                        blueDist = -blueDist;
                    }
                    dist += blueDist;
                    if (dist < mindist) {
                        redDist = p[2] - r;
                        if (redDist < 0) {
                            redDist = -redDist;
                        }
                        dist += redDist;
                        if (dist < mindist) {
                            mindist = dist;
                            // Returns the palette slot rather than the row position, matching
                            // getColorTable's order.
                            bestIndex = p[3];
                        }
                    }
                }
            }
            if (j >= 0) {
                int[] p2 = this.network[j];
                dist = g - p2[1];
                if (dist >= mindist) {
                    j = -1;
                } else {
                    j--;
                    if (dist < 0) {
                        dist = -dist;
                    }
                    blueDist = p2[0] - b;
                    if (blueDist < 0) {
                        blueDist = -blueDist;
                    }
                    dist += blueDist;
                    if (dist < mindist) {
                        redDist = p2[2] - r;
                        if (redDist < 0) {
                            redDist = -redDist;
                        }
                        dist += redDist;
                        if (dist < mindist) {
                            mindist = dist;
                            bestIndex = p2[3];
                        }
                    }
                }
            }
        }
    }

    public byte[] quantize() {
        learn();
        unbiasNetwork();
        buildIndex();
        return getColorTable();
    }

    public void unbiasNetwork() {
        for (int i = 0; i < 256; i++) {
            // The >>4 undoes the ×16 training scale, bringing components back to 0..255.
            this.network[i][0] = this.network[i][0] >> 4;
            this.network[i][1] = this.network[i][1] >> 4;
            this.network[i][2] = this.network[i][2] >> 4;
            this.network[i][3] = i;
        }
    }

    protected void updateNeighbors(int rad, int i, int b, int g, int r) {
        // The bounds are exclusive, so rows i-rad+1 to i+rad-1 are updated, clamped to 0..255; m
        // never exceeds rad-1, which keeps it inside radPower.
        int lo = i - rad;
        if (lo < -1) {
            lo = -1;
        }
        int hi = i + rad;
        if (hi > 256) {
            hi = 256;
        }
        int j = i + 1;
        int k = i - 1;
        int m = 1;
        while (true) {
            if (j >= hi && k <= lo) {
                return;
            }
            int a = this.radPower[m];
            int[] p;
            if (j < hi) {
                p = this.network[j];
                j++;
                try {
                    // Both rows at distance m from the winner get the same strength,
                    // radPower[m]/262144.
                    p[0] = p[0] - ((a * (p[0] - b)) / 262144);
                    p[1] = p[1] - ((a * (p[1] - g)) / 262144);
                    p[2] = p[2] - ((a * (p[2] - r)) / 262144);
                } catch (Exception e) {
                }
            }
            if (k > lo) {
                p = this.network[k];
                k--;
                try {
                    p[0] = p[0] - ((a * (p[0] - b)) / 262144);
                    p[1] = p[1] - ((a * (p[1] - g)) / 262144);
                    p[2] = p[2] - ((a * (p[2] - r)) / 262144);
                } catch (Exception e) {
                }
            }
            m++;
        }
    }

    protected void updateNeuron(int alpha, int i, int b, int g, int r) {
        // alpha/1024 is the fraction of the gap closed: at alpha 1024 the neuron jumps exactly to
        // the pixel.
        this.network[i][0] = this.network[i][0] - (((this.network[i][0] - b) * alpha) / 1024);
        this.network[i][1] = this.network[i][1] - (((this.network[i][1] - g) * alpha) / 1024);
        this.network[i][2] = this.network[i][2] - (((this.network[i][2] - r) * alpha) / 1024);
    }

    protected int findWinner(int b, int g, int r) {
        // Tracks two winners: bestpos by plain Manhattan distance, and bestbiaspos by distance
        // minus bias>>12. The biased one is returned, while the plain one is charged below.
        int bestd = Integer.MAX_VALUE;
        int i = 0;
        int bestbiasd = bestd;
        int bestpos = -1;
        int bestbiaspos = bestpos;
        while (i < 256) {
            int[] n = this.network[i];
            int dist = n[0] - b;
            if (dist < 0) {
                dist = -dist;
            }
            int a = n[1] - g;
            if (a < 0) {
                a = -a;
            }
            dist += a;
            a = n[2] - r;
            if (a < 0) {
                a = -a;
            }
            dist += a;
            if (dist < bestd) {
                bestd = dist;
                bestpos = i;
            }
            int biasdist = dist - (this.bias[i] >> 12);
            int betafreq;
            if (biasdist < bestbiasd) {
                bestbiasd = biasdist;
                bestbiaspos = i;
            }
            // Every neuron with freq of 1024 or more loses freq>>10 and gains that amount ×1024 in
            // bias, lowering its biased distance over time.
            betafreq = this.freq[i] >> 10;

            this.freq[i] -= betafreq;
            this.bias[i] += betafreq << 10;
            i++;
        }
        // The plainly closest neuron loses 65536 of bias, which is 16 after >>12, adding 16 to its
        // biased distance on later calls.
        this.freq[bestpos] += 64;
        this.bias[bestpos] -= 65536;
        return bestbiaspos;
    }
}
