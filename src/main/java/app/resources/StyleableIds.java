/*
 * Holds fixed integer data as static fields: int position constants and int arrays of resource
 * attribute ids. Nothing is computed at run time; the arrays are built once when the class
 * initializes, and the ints are compile-time constants. A position constant means something only
 * together with the array it is applied to, because one number recurs under many names and one id
 * can sit at different positions in different arrays. Reading an id means applying a position to
 * an array; a position at or beyond that array's length has no slot and throws
 * ArrayIndexOutOfBoundsException.
 */
package app.resources;

/**
 * Styleable attribute sets (arrays of attribute resource ids) and the
 * index constants that locate each attribute within its set.
 */
public final class StyleableIds {
    /**
     * Each int here is a static final field set from a literal, so it is a compile-time constant:
     * code compiled against this class copies the number into its own bytecode, and a changed
     * value reaches that code only after it is recompiled too. Declarations are ordered by name
     * rather than value, so a run of consecutive positions such as A7 = 22, B7 = 23 and C7 = 24 is
     * spread across the list.
     */
    public static final int A3 = 3;
    public static final int A6 = 13;
    /**
     * Names ending in 7 form the longest run: c7 and e7 both hold 0, f7 through z7 hold 1 to 21,
     * A7 through Z7 hold 22 to 47, and a8 through q8 continue from 48 to 66, skipping 57 and 58
     * between i8 = 56 and j8 = 59. The top value 66 is the last slot of a 67-entry array, so an
     * array read through the whole run needs at least 67 entries; a7 = 14 repeats the value of s7.
     */
    public static final int A7 = 22;
    /**
     * Many names hold the same value: B1, B4, E1, F, G0, G4 and G5 are all 0. Two equal constants
     * are interchangeable only when applied to the same array, and because they are plain ints the
     * compiler cannot catch a position used against the wrong array.
     */
    public static final int B1 = 0;
    /**
     * A3 = 3, B3 = 4, C3 = 6, then D3, E3 and F3 = 7, 8 and 9, so this uppercase run has no name
     * for 5; it overlaps the separate run H3 through Q3, which counts 0 to 9.
     */
    public static final int B3 = 4;
    public static final int B4 = 0;
    public static final int B6 = 14;
    public static final int B7 = 23;
    public static final int C1 = 1;
    public static final int C3 = 6;
    public static final int C4 = 1;
    public static final int C6 = 15;
    public static final int C7 = 24;
    /**
     * D0 = 3 repeats the value of J0 in the run G0 through Z0, which counts 0 to 19 and is carried
     * on by a1 through r1 from 20 to 37.
     */
    public static final int D0 = 3;
    public static final int D3 = 7;
    public static final int D4 = 2;
    public static final int D5 = 0;
    public static final int D6 = 16;
    public static final int D7 = 25;
    public static final int E1 = 0;
    public static final int E3 = 8;
    public static final int E6 = 17;
    public static final int E7 = 26;
    /**
     * Single-letter names F through Q hold 0 to 11 in order, so an array read through all twelve
     * needs at least 12 entries; E, F2, A5 and x8 each have exactly 12.
     */
    public static final int F = 0;
    public static final int F1 = 1;
    public static final int F3 = 9;
    public static final int F6 = 18;
    public static final int F7 = 27;
    public static final int G = 1;
    public static final int G0 = 0;
    public static final int G1 = 2;
    public static final int G4 = 0;
    public static final int G5 = 0;
    public static final int G6 = 19;
    public static final int G7 = 28;
    public static final int H = 2;
    public static final int H0 = 1;
    public static final int H3 = 0;
    public static final int H4 = 1;
    public static final int H5 = 1;
    public static final int H6 = 20;
    public static final int H7 = 29;
    public static final int I = 3;
    public static final int I0 = 2;
    public static final int I3 = 1;
    public static final int I4 = 2;
    public static final int I5 = 2;
    public static final int I6 = 21;
    public static final int I7 = 30;
    public static final int J = 4;
    public static final int J0 = 3;
    public static final int J3 = 2;
    public static final int J4 = 3;
    public static final int J5 = 3;
    public static final int J6 = 22;
    public static final int J7 = 31;
    public static final int K = 5;
    public static final int K0 = 4;
    public static final int K3 = 3;
    public static final int K4 = 4;
    public static final int K5 = 4;
    public static final int K6 = 23;
    public static final int K7 = 32;
    public static final int L = 6;
    public static final int L0 = 5;
    public static final int L3 = 4;
    public static final int L5 = 5;
    public static final int L6 = 24;
    public static final int L7 = 33;
    public static final int M = 7;
    public static final int M0 = 6;
    /**
     * M2 and N2 hold 0 and 1, the same values as Z2 and a2, and S2 and T2 in the next run.
     */
    public static final int M2 = 0;
    public static final int M3 = 5;
    public static final int M5 = 6;
    public static final int M6 = 25;
    public static final int M7 = 34;
    public static final int N = 8;
    public static final int N0 = 7;
    public static final int N2 = 1;
    public static final int N3 = 6;
    public static final int N5 = 7;
    public static final int N7 = 35;
    public static final int O = 9;
    public static final int O0 = 8;
    public static final int O3 = 7;
    public static final int O5 = 8;
    /**
     * O6 through Y6 count 0 to 10, then Z6 = 12 leaves 11 without a name, and A6 through M6
     * continue from 13 to 25. An array read through all of them needs at least 26 entries, which
     * m6 has.
     */
    public static final int O6 = 0;
    public static final int O7 = 36;
    public static final int P = 10;
    public static final int P0 = 9;
    public static final int P3 = 8;
    public static final int P5 = 9;
    public static final int P6 = 1;
    public static final int P7 = 37;
    public static final int Q = 11;
    public static final int Q0 = 10;
    public static final int Q3 = 9;
    public static final int Q6 = 2;
    public static final int Q7 = 38;
    public static final int R0 = 11;
    public static final int R6 = 3;
    public static final int R7 = 39;
    /**
     * S through Z hold 1 to 8. The name R belongs to an int array, so this run has no int at
     * position 0.
     */
    public static final int S = 1;
    public static final int S0 = 12;
    /**
     * S2 through X2 count 0 to 5, a separate run from the M2, Z2 and u2 groups that reuse the same
     * small values.
     */
    public static final int S2 = 0;
    public static final int S3 = 0;
    public static final int S6 = 4;
    public static final int S7 = 40;
    public static final int T = 2;
    public static final int T0 = 13;
    public static final int T2 = 1;
    public static final int T3 = 1;
    public static final int T6 = 5;
    public static final int T7 = 41;
    public static final int U = 3;
    public static final int U0 = 14;
    public static final int U2 = 2;
    public static final int U3 = 2;
    /**
     * U5 through Z5 hold 0 to 5, while G5 through P5 hold 0 to 9 and D5 and x5 also hold 0.
     */
    public static final int U5 = 0;
    public static final int U6 = 6;
    public static final int U7 = 42;
    public static final int V = 4;
    public static final int V0 = 15;
    public static final int V2 = 3;
    public static final int V3 = 3;
    /**
     * V4 through Z4 hold 0 to 4. a4 = 11 and b4 = 12 carry on numerically from m4 = 10, not from
     * Z4.
     */
    public static final int V4 = 0;
    public static final int V5 = 1;
    public static final int V6 = 7;
    public static final int V7 = 43;
    public static final int W = 5;
    public static final int W0 = 16;
    public static final int W1 = 0;
    public static final int W2 = 4;
    public static final int W3 = 4;
    public static final int W4 = 1;
    public static final int W5 = 2;
    public static final int W6 = 8;
    public static final int W7 = 44;
    public static final int X = 6;
    public static final int X0 = 17;
    public static final int X1 = 1;
    public static final int X2 = 5;
    public static final int X3 = 5;
    public static final int X4 = 2;
    public static final int X5 = 3;
    public static final int X6 = 9;
    public static final int X7 = 45;
    public static final int Y = 7;
    public static final int Y0 = 18;
    public static final int Y3 = 6;
    public static final int Y4 = 3;
    public static final int Y5 = 4;
    public static final int Y6 = 10;
    public static final int Y7 = 46;
    public static final int Z = 8;
    public static final int Z0 = 19;
    public static final int Z1 = 0;
    public static final int Z2 = 0;
    public static final int Z3 = 7;
    public static final int Z4 = 4;
    public static final int Z5 = 5;
    public static final int Z6 = 12;
    public static final int Z7 = 47;
    public static final int a1 = 20;
    public static final int a2 = 1;
    public static final int a3 = 1;
    public static final int a4 = 11;
    public static final int a6 = 6;
    public static final int a7 = 14;
    public static final int a8 = 48;
    public static final int b1 = 21;
    public static final int b2 = 2;
    public static final int b3 = 2;
    public static final int b4 = 12;
    /**
     * b5 through o5 count 0 to 13 with no gap, so an array read through all of them needs at least
     * 14 entries.
     */
    public static final int b5 = 0;
    public static final int b6 = 7;
    public static final int b8 = 49;
    /**
     * c0 and d0 hold 0 and 1, and f0 through z0 hold 0 to 20, reusing the values already held by
     * G0 through Z0.
     */
    public static final int c0 = 0;
    public static final int c1 = 22;
    public static final int c2 = 3;
    public static final int c3 = 3;
    public static final int c5 = 1;
    public static final int c6 = 8;
    public static final int c7 = 0;
    public static final int c8 = 50;
    public static final int d0 = 1;
    public static final int d1 = 23;
    public static final int d2 = 4;
    public static final int d3 = 4;
    /**
     * d4 through h4 count 0 to 4, then i4 = 6 leaves 5 unnamed, and j4 through m4 continue from 7
     * to 10.
     */
    public static final int d4 = 0;
    public static final int d5 = 2;
    public static final int d6 = 9;
    public static final int d8 = 51;
    public static final int e1 = 24;
    public static final int e2 = 5;
    public static final int e3 = 5;
    public static final int e4 = 1;
    public static final int e5 = 3;
    public static final int e7 = 0;
    public static final int e8 = 52;
    public static final int f0 = 0;
    public static final int f1 = 25;
    public static final int f2 = 6;
    public static final int f3 = 6;
    public static final int f4 = 2;
    public static final int f5 = 4;
    public static final int f7 = 1;
    public static final int f8 = 53;
    public static final int g0 = 1;
    public static final int g1 = 26;
    public static final int g2 = 7;
    public static final int g3 = 7;
    public static final int g4 = 3;
    public static final int g5 = 5;
    public static final int g7 = 2;
    public static final int g8 = 54;
    public static final int h0 = 2;
    public static final int h1 = 27;
    public static final int h2 = 8;
    public static final int h3 = 8;
    public static final int h4 = 4;
    public static final int h5 = 6;
    public static final int h7 = 3;
    public static final int h8 = 55;
    public static final int i0 = 3;
    public static final int i1 = 28;
    public static final int i2 = 9;
    public static final int i3 = 9;
    public static final int i4 = 6;
    public static final int i5 = 7;
    public static final int i7 = 4;
    public static final int i8 = 56;
    public static final int j0 = 4;
    public static final int j1 = 29;
    public static final int j2 = 10;
    public static final int j3 = 10;
    public static final int j4 = 7;
    public static final int j5 = 8;
    public static final int j7 = 5;
    public static final int j8 = 59;
    public static final int k0 = 5;
    public static final int k1 = 30;
    public static final int k2 = 11;
    public static final int k3 = 11;
    public static final int k4 = 8;
    public static final int k5 = 9;
    public static final int k7 = 6;
    public static final int k8 = 60;
    /**
     * l through s hold 0 to 7, and v, w and x below hold 0 to 2; these single lowercase names
     * share values with the uppercase run F through Q.
     */
    public static final int l = 0;
    public static final int l0 = 6;
    public static final int l1 = 31;
    public static final int l2 = 12;
    public static final int l3 = 12;
    public static final int l4 = 9;
    public static final int l5 = 10;
    public static final int l7 = 7;
    public static final int l8 = 61;
    public static final int m = 1;
    public static final int m0 = 7;
    public static final int m1 = 32;
    /**
     * Z2 through l2 count 0 to 12 without a gap, then m2 = 15 and n2 = 16 leave 13 and 14 without
     * a name.
     */
    public static final int m2 = 15;
    public static final int m3 = 13;
    public static final int m4 = 10;
    public static final int m5 = 11;
    public static final int m7 = 8;
    public static final int m8 = 62;
    public static final int n = 2;
    public static final int n0 = 8;
    public static final int n1 = 33;
    public static final int n2 = 16;
    public static final int n3 = 14;
    public static final int n5 = 12;
    /**
     * n6 through z6 count 0 to 12, while a6 to d6 hold 6 to 9, the same values as t6 to w6.
     */
    public static final int n6 = 0;
    public static final int n7 = 9;
    public static final int n8 = 63;
    public static final int o = 3;
    public static final int o0 = 9;
    public static final int o1 = 34;
    public static final int o3 = 15;
    public static final int o5 = 13;
    public static final int o6 = 1;
    public static final int o7 = 10;
    public static final int o8 = 64;
    public static final int p = 4;
    public static final int p0 = 10;
    public static final int p1 = 35;
    public static final int p2 = 0;
    public static final int p3 = 16;
    public static final int p6 = 2;
    public static final int p7 = 11;
    public static final int p8 = 65;
    public static final int q = 5;
    public static final int q0 = 11;
    public static final int q1 = 36;
    /**
     * q3 jumps from p3 = 16 to 19, so in the run a3 through s3 (1 to 21) the values 17 and 18 have
     * no name; r3 and s3 continue at 20 and 21.
     */
    public static final int q3 = 19;
    public static final int q4 = 0;
    public static final int q6 = 3;
    public static final int q7 = 12;
    public static final int q8 = 66;
    public static final int r = 6;
    public static final int r0 = 12;
    public static final int r1 = 37;
    public static final int r3 = 20;
    public static final int r4 = 1;
    public static final int r6 = 4;
    public static final int r7 = 13;
    public static final int s = 7;
    public static final int s0 = 13;
    /**
     * s1 follows r1 = 37 with 39, so across G0 to Z0 and a1 to u1 (0 to 41) the value 38 is the
     * only one no constant holds.
     */
    public static final int s1 = 39;
    public static final int s3 = 21;
    public static final int s6 = 5;
    public static final int s7 = 14;
    public static final int s8 = 0;
    public static final int t0 = 14;
    public static final int t1 = 40;
    public static final int t4 = 0;
    public static final int t6 = 6;
    public static final int t7 = 15;
    public static final int t8 = 1;
    public static final int u0 = 15;
    public static final int u1 = 41;
    public static final int u2 = 0;
    public static final int u3 = 0;
    public static final int u4 = 1;
    public static final int u6 = 7;
    public static final int u7 = 16;
    public static final int u8 = 2;
    public static final int v = 0;
    public static final int v0 = 16;
    public static final int v2 = 1;
    public static final int v3 = 1;
    public static final int v6 = 8;
    public static final int v7 = 17;
    public static final int w = 1;
    public static final int w0 = 17;
    public static final int w2 = 2;
    public static final int w3 = 2;
    public static final int w6 = 9;
    public static final int w7 = 18;
    public static final int x = 2;
    public static final int x0 = 18;
    public static final int x1 = 0;
    public static final int x4 = 0;
    public static final int x5 = 0;
    public static final int x6 = 10;
    public static final int x7 = 19;
    public static final int y0 = 19;
    public static final int y1 = 1;
    public static final int y3 = 1;
    public static final int y4 = 1;
    public static final int y6 = 11;
    public static final int y7 = 20;
    public static final int z0 = 20;
    public static final int z1 = 2;
    public static final int z3 = 2;
    public static final int z4 = 2;
    public static final int z6 = 12;
    public static final int z7 = 21;
    /**
     * Each array field is final only as a reference: its elements belong to one shared array that
     * any code with access can overwrite, and every reader then sees the new value. This array has
     * 29 entries, so valid positions run from 0 to 28, and its ids are in ascending numeric order.
     */
    public static final int[] a = {2130968654, 2130968664, 2130968665, 2130968897, 2130968898, 2130968899, 2130968900, 2130968901, 2130968902, 2130968949, 2130968997, 2130968998, 2130969031, 2130969180, 2130969187, 2130969193, 2130969194, 2130969198, 2130969219, 2130969245, 2130969376, 2130969536, 2130969596, 2130969624, 2130969625, 2130969769, 2130969773, 2130969937, 2130969951};
    /**
     * A one-entry array accepts only position 0. Its single id is also the first entry of K2, Q1
     * and q5.
     */
    public static final int[] b = {16842931};
    /**
     * 16843071 also appears in C0, L1, M1, O1, d7 and w8, at position 0 in C0 but at position 3 in
     * d7.
     */
    public static final int[] c = {16843071};
    /**
     * d and y are empty arrays: a loop over either does nothing, and reading any position from
     * them throws ArrayIndexOutOfBoundsException. They are separate objects, so d == y is false.
     */
    public static final int[] d = new int[0];
    /**
     * Five of the six ids here also occur in a, at other positions: 2130969180 is at 3 here and at
     * 13 in a.
     */
    public static final int[] e = {2130968654, 2130968664, 2130968831, 2130969180, 2130969773, 2130969951};
    public static final int[] f = {2130969075, 2130969225};
    public static final int[] g = {16842994, 2130968728, 2130968731, 2130969363, 2130969364, 2130969532, 2130969713, 2130969719};
    /**
     * h and g6 hold the same six ids in the same order but are separate objects, so a write into
     * one does not show in the other. h == g6 is false, while Arrays.equals reports them equal.
     */
    public static final int[] h = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * 16843161 is at position 1 here but at position 0 in both j and h6, so a position constant
     * cannot be moved between arrays just because they share ids.
     */
    public static final int[] i = {16842960, 16843161};
    public static final int[] j = {16843161, 16843849, 16843850, 16843851};
    public static final int[] k = {16842964, 16843919, 16844096, 2130969031, 2130969076, 2130969353, 2130969354, 2130969757};
    public static final int[] t = {2130969748, 2130969749, 2130969753, 2130969754};
    public static final int[] u = {2130969347, 2130969348, 2130969349};
    public static final int[] y = new int[0];
    public static final int[] z = {16843033, 2130969738, 2130969935, 2130969936};
    public static final int[] A = {16843074, 2130969920, 2130969921, 2130969922};
    /**
     * B, C, F0, A4, r8 and w8 all begin with 16842804, so position 0 yields the same id from each
     * of them while later positions differ.
     */
    public static final int[] B = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * C has 22 entries (positions 0 to 21). Its last two ids, 2130969826 and 2130969881, are also
     * the last two of N6, where they sit at 14 and 15 instead of 20 and 21.
     */
    public static final int[] C = {16842804, 2130968648, 2130968649, 2130968650, 2130968651, 2130968652, 2130969010, 2130969011, 2130969012, 2130969013, 2130969015, 2130969016, 2130969017, 2130969018, 2130969035, 2130969107, 2130969143, 2130969152, 2130969272, 2130969356, 2130969826, 2130969881};
    /**
     * An index below a long array's length never throws, so a position meant for a shorter array
     * silently reads an unrelated id from long sets such as this one instead of failing.
     */
    public static final int[] D = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968615, 2130968620, 2130968621, 2130968622, 2130968623, 2130968647, 2130968698, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968733, 2130968734, 2130968776, 2130968787, 2130968844, 2130968845, 2130968846, 2130968849, 2130968850, 2130968851, 2130968852, 2130968870, 2130968872, 2130968883, 2130968912, 2130968988, 2130968993, 2130968994, 2130969000, 2130969005, 2130969022, 2130969023, 2130969027, 2130969028, 2130969030, 2130969193, 2130969213, 2130969359, 2130969360, 2130969361, 2130969362, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969568, 2130969569, 2130969570, 2130969595, 2130969597, 2130969636, 2130969638, 2130969639, 2130969640, 2130969666, 2130969678, 2130969680, 2130969681, 2130969730, 2130969731, 2130969787, 2130969849, 2130969851, 2130969852, 2130969853, 2130969855, 2130969856, 2130969857, 2130969858, 2130969869, 2130969870, 2130969954, 2130969955, 2130969958, 2130969959, 2130970012, 2130970027, 2130970028, 2130970029, 2130970030, 2130970031, 2130970032, 2130970033, 2130970034, 2130970035, 2130970036};
    public static final int[] E = {2130968656, 2130968668, 2130968669, 2130968671, 2130968672, 2130968673, 2130969195, 2130969196, 2130969439, 2130969546, 2130970010, 2130970011};
    public static final int[] R = {16843065, 2130969185, 2130969220, 2130969470, 2130969705, 2130969707, 2130969973, 2130969976, 2130969981};
    public static final int[] a0 = {2130968666, 2130969031, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969188, 2130969465, 2130969535, 2130969560, 2130969562, 2130969563, 2130969650};
    public static final int[] b0 = {16843072, 2130969239};
    /**
     * e0 has 22 entries. Positions 13 to 19 hold the seven ids of C2 in the same order, and 20 and
     * 21 hold the two ids of s4, so a C2 position needs 13 added before use here: C2 position 4
     * (2130969562) is e0 position 17.
     */
    public static final int[] e0 = {16843039, 16843040, 16843840, 2130968666, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968687, 2130968688, 2130968689, 2130969162, 2130969383, 2130969384, 2130969385, 2130969560, 2130969562, 2130969563, 2130969566, 2130969689, 2130969697};
    public static final int[] A0 = {2130968627};
    public static final int[] B0 = {2130969635, 2130969700};
    /**
     * C0 holds five of the seven ids from 2130968903 to 2130968909 that Q5 lists in full, skipping
     * 2130968905 and 2130968908, so 2130968906 is at position 10 here and at 3 in Q5.
     */
    public static final int[] C0 = {16843071, 16843072, 2130968748, 2130968749, 2130968750, 2130968754, 2130968755, 2130968758, 2130968903, 2130968904, 2130968906, 2130968907, 2130968909};
    public static final int[] E0 = {16843016, 2130968773, 2130968774, 2130968775};
    public static final int[] F0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968779, 2130968780, 2130968784, 2130968785, 2130968788, 2130968789, 2130968790, 2130968792, 2130968793, 2130968794, 2130968795, 2130968796, 2130968797, 2130968798, 2130968803, 2130968804, 2130968805, 2130968807, 2130968824, 2130968825, 2130968826, 2130968827, 2130968828, 2130968829, 2130968830, 2130969055, 2130969186, 2130969200, 2130969205, 2130969652, 2130969689, 2130969697, 2130969709, 2130969871, 2130969886};
    public static final int[] v1 = {2130968778, 2130968799, 2130968800, 2130968801, 2130969682, 2130969720, 2130969722};
    public static final int[] w1 = {2130969221, 2130969223, 2130969224};
    public static final int[] A1 = {2130968819, 2130968822};
    public static final int[] D1 = {2130968820, 2130969421, 2130969684};
    public static final int[] H1 = {2130968835, 2130968836, 2130968837, 2130968910, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969092, 2130969154, 2130969442, 2130969661, 2130969663, 2130969758, 2130969937, 2130969939, 2130969940, 2130969947, 2130969950, 2130969953};
    public static final int[] I1 = {2130969285, 2130969286};
    public static final int[] J1 = {16843173, 16843551, 16844359, 2130968628, 2130969268};
    public static final int[] K1 = {16843015, 2130968725, 2130968735, 2130968736};
    /**
     * L1, M1 and O1 share a long stretch of consecutive ids starting at 2130969287, but O1 lacks
     * 2130969305 and 2130969328, which L1 has. The same id therefore sits at an earlier position
     * in O1 after each gap, and positions agree between the two only up to the first difference.
     */
    public static final int[] L1 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968634, 2130968635, 2130968675, 2130968676, 2130968677, 2130968771, 2130968892, 2130968893, 2130969009, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969170, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969345, 2130969350, 2130969526, 2130969527, 2130969576, 2130969588, 2130969593, 2130969630, 2130969631, 2130969632, 2130969984, 2130969986, 2130969988, 2130970017};
    public static final int[] M1 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968675, 2130968676, 2130968677, 2130968771, 2130968812, 2130968813, 2130968814, 2130968815, 2130968816, 2130968889, 2130968892, 2130968893, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969170, 2130969279, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969345, 2130969346, 2130969350};
    public static final int[] N1 = {2130968895, 2130969592};
    public static final int[] O1 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968634, 2130968635, 2130968675, 2130968676, 2130968677, 2130968771, 2130968888, 2130968892, 2130968893, 2130968975, 2130969009, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969170, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969329, 2130969330, 2130969331, 2130969332, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969345, 2130969350, 2130969526, 2130969527, 2130969576, 2130969588, 2130969593, 2130969632, 2130969986, 2130969988};
    public static final int[] P1 = {2130969267, 2130969756};
    public static final int[] Q1 = {16842931, 2130969282, 2130969283, 2130969284, 2130969333, 2130969343, 2130969344};
    public static final int[] R1 = {2130968645, 2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 2130968947, 2130968950, 2130968951, 2130968952, 2130969467};
    public static final int[] S1 = {2130968643, 2130968644, 2130968674, 2130968843, 2130969014, 2130969161, 2130969729, 2130969903};
    /**
     * The single id 2130969031 also appears in a, k, a0, U1, Y1, Y2, a5, q5 and T5, at a different
     * position in most of them.
     */
    public static final int[] T1 = {2130969031};
    public static final int[] U1 = {2130968834, 2130969031, 2130969086, 2130969186, 2130969709, 2130969714};
    public static final int[] V1 = {2130968679, 2130968680};
    public static final int[] Y1 = {16842766, 2130968666, 2130968667, 2130968697, 2130969031, 2130969055, 2130969100, 2130969101, 2130969186, 2130969197, 2130969441, 2130969622, 2130969652, 2130969689, 2130969697, 2130969709, 2130970005};
    /**
     * o2 is V1 without its last id, so 2130968679 is at position 0 in both, and only V1 accepts
     * position 1.
     */
    public static final int[] o2 = {2130968679};
    public static final int[] q2 = {2130969256, 2130969357};
    public static final int[] r2 = {2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150};
    public static final int[] s2 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969142, 2130969151, 2130969152, 2130969153, 2130969993};
    public static final int[] t2 = {16843017, 16843264, 2130969155};
    /**
     * y2 is x2 without its middle id, so 16842961 is at position 2 in x2 but at 1 in y2.
     */
    public static final int[] x2 = {16842755, 16842960, 16842961};
    public static final int[] y2 = {16842755, 16842961};
    public static final int[] z2 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] A2 = {16843173, 16844052};
    public static final int[] B2 = {2130968632, 2130968690, 2130968718, 2130968911, 2130968933, 2130969214, 2130969215, 2130969216, 2130969217, 2130969558, 2130969655, 2130969657, 2130969658, 2130970019};
    public static final int[] C2 = {2130969383, 2130969384, 2130969385, 2130969560, 2130969562, 2130969563, 2130969566};
    public static final int[] D2 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968938, 2130969159, 2130969526, 2130969528, 2130969984, 2130969986, 2130969988};
    /**
     * E2 and G2 both have 21 entries and agree on positions 0 to 15. From 16 on, E2 holds
     * 2130970021 to 2130970025 and G2 holds 2130970020 to 2130970024, so position 16 yields
     * 2130970021 from E2 but 2130970020 from G2.
     */
    public static final int[] E2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968938, 2130969159, 2130969526, 2130969528, 2130969986, 2130969988, 2130970021, 2130970022, 2130970023, 2130970024, 2130970025};
    public static final int[] F2 = {2130968938, 2130969009, 2130969159, 2130969265, 2130969528, 2130969576, 2130969582, 2130969583, 2130969584, 2130969585, 2130969723, 2130969986};
    public static final int[] G2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968938, 2130969159, 2130969526, 2130969528, 2130969986, 2130969988, 2130970020, 2130970021, 2130970022, 2130970023, 2130970024};
    public static final int[] H2 = {2130969159, 2130969528, 2130969529, 2130969530, 2130969548, 2130969550, 2130969551, 2130969990, 2130969991, 2130969992, 2130970014, 2130970015, 2130970016};
    public static final int[] I2 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968675, 2130968676, 2130968677, 2130968771, 2130968892, 2130968893, 2130969170, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969345, 2130969350, 2130969440, 2130969444, 2130969469, 2130969473};
    public static final int[] J2 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968998, 2130969003, 2130969463, 2130969708};
    public static final int[] K2 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] L2 = {2130969218, 2130969222};
    public static final int[] O2 = {16843436, 16843437};
    public static final int[] P2 = {2130968658, 2130968659, 2130968660, 2130968661};
    public static final int[] Q2 = {2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398};
    public static final int[] R2 = {16843296, 16843916, 2130969715, 2130969716, 2130969717, 2130969718};
    public static final int[] Y2 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968666, 2130968667, 2130968919, 2130969031, 2130969198, 2130969201, 2130969202, 2130969203, 2130969206, 2130969207, 2130969652, 2130969689, 2130969697, 2130969759, 2130969760, 2130969952};
    public static final int[] t3 = {2130968777, 2130969682, 2130969722};
    /**
     * x3 ends with 2130970042. Java accepts an int literal only up to Integer.MAX_VALUE
     * (2147483647), so an id above that could not be written here as an int: it would be a compile
     * error, not a wrapped value.
     */
    public static final int[] x3 = {16843277, 2130968961, 2130968962, 2130968963, 2130968964, 2130969542, 2130969637, 2130970040, 2130970041, 2130970042};
    public static final int[] G3 = {16843191, 16843192, 16843193, 16843194, 2130969237, 2130969249, 2130969250, 2130969257, 2130969258, 2130969262};
    public static final int[] R3 = {16843237, 2130968751, 2130968779, 2130968781, 2130968782, 2130968783, 2130968784, 2130969652, 2130969689, 2130969697, 2130969750, 2130969759, 2130969760};
    /**
     * 2130970006 is at position 10 in this 11-entry array, at 1 in p4 and at 0 in k6.
     */
    public static final int[] c4 = {16843015, 2130968725, 2130968727, 2130968729, 2130968730, 2130968735, 2130968770, 2130968786, 2130969059, 2130969065, 2130970006};
    public static final int[] n4 = {2130969751, 2130969752};
    public static final int[] o4 = {2130968999, 2130969001, 2130969002, 2130969004, 2130969273};
    public static final int[] p4 = {2130968735, 2130970006};
    /**
     * The two ids here, 2130969689 and 2130969697, appear side by side in e0, F0, Y1, Y2, R3, Q5,
     * T5, q5 and d7, each time at positions other than 0 and 1.
     */
    public static final int[] s4 = {2130969689, 2130969697};
    public static final int[] v4 = {2130969907, 2130969908, 2130969909, 2130969977, 2130969978, 2130969979};
    /**
     * w4 and A4 differ only at position 0; positions 1 and 2 yield the same ids from both.
     */
    public static final int[] w4 = {16843958, 16844159, 2130969356};
    public static final int[] A4 = {16842804, 16844159, 2130969356};
    public static final int[] E4 = {2130968821, 2130969266};
    public static final int[] F4 = {2130969377, 2130969379, 2130969535, 2130969770, 2130969938};
    public static final int[] L4 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] M4 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968612, 2130968614, 2130968631, 2130968896, 2130969206, 2130969207, 2130969547, 2130969706, 2130969961};
    public static final int[] N4 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969621, 2130969763};
    public static final int[] O4 = {2130969475, 2130969476, 2130969477, 2130969478, 2130969479, 2130969480};
    public static final int[] P4 = {2130968634, 2130968635, 2130969009, 2130969525, 2130969527, 2130969576, 2130969630, 2130969631, 2130969632, 2130969986};
    public static final int[] Q4 = {2130969549, 2130969552};
    public static final int[] R4 = {2130968639, 2130968934, 2130969279, 2130969486, 2130969526, 2130969710};
    public static final int[] S4 = {2130968966, 2130969280};
    public static final int[] T4 = {2130969823, 2130969824, 2130969825};
    public static final int[] U4 = {16843093, 16843097, 16843173, 2130969382, 2130969689};
    public static final int[] a5 = {2130968666, 2130969031, 2130969235, 2130969236, 2130969241, 2130969242, 2130969246, 2130969247, 2130969248, 2130969260, 2130969261, 2130969262, 2130969271, 2130969464};
    public static final int[] p5 = {2130969176, 2130969244, 2130969466, 2130969560, 2130969566};
    public static final int[] q5 = {16842931, 16842964, 16842973, 16843039, 2130968702, 2130969001, 2130969002, 2130969020, 2130969031, 2130969176, 2130969236, 2130969238, 2130969240, 2130969241, 2130969242, 2130969243, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969259, 2130969262, 2130969263, 2130969464, 2130969689, 2130969697, 2130969764, 2130969765, 2130969766, 2130969767, 2130969962};
    public static final int[] r5 = {2130968818, 2130969819};
    public static final int[] s5 = {2130968646, 2130969006, 2130969007, 2130969008, 2130969355, 2130969436, 2130969443, 2130969531, 2130969540, 2130969554, 2130969654, 2130969733, 2130969734, 2130969735, 2130969736, 2130969737, 2130969968, 2130969969, 2130969971};
    public static final int[] t5 = {16843126, 16843465, 2130969557};
    public static final int[] u5 = {2130969747};
    public static final int[] v5 = {16842972, 16843551, 2130969321, 2130969526, 2130970017};
    public static final int[] w5 = {2130969421};
    public static final int[] y5 = {2130969471, 2130970009};
    public static final int[] z5 = {2130969559, 2130969565};
    public static final int[] A5 = {16842948, 16842987, 16842993, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969281, 2130969651, 2130969728, 2130969739};
    public static final int[] B5 = {2130969228};
    public static final int[] C5 = {2130968686};
    public static final int[] E5 = {16842970, 16843039, 16843296, 16843364, 2130968824, 2130968886, 2130968967, 2130969168, 2130969208, 2130969278, 2130969633, 2130969634, 2130969664, 2130969665, 2130969768, 2130969777, 2130970018};
    public static final int[] F5 = {2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130968920, 2130968921, 2130968922, 2130968923, 2130968924};
    public static final int[] Q5 = {2130968903, 2130968904, 2130968905, 2130968906, 2130968907, 2130968908, 2130968909, 2130969689, 2130969697, 2130969759, 2130969760};
    public static final int[] R5 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969171, 2130969172, 2130969269, 2130969270, 2130969905, 2130969906, 2130969911, 2130969912, 2130969913, 2130969917, 2130969918, 2130969919, 2130969923, 2130969973, 2130969974, 2130969975, 2130969980};
    public static final int[] S5 = {2130969725, 2130969726, 2130969727};
    public static final int[] T5 = {16843039, 2130968613, 2130968636, 2130968663, 2130968666, 2130968667, 2130969031, 2130969437, 2130969689, 2130969697};
    public static final int[] e6 = {16842930, 16843126, 16843131, 16843362, 2130969596};
    public static final int[] f6 = {16842960, 2130968894};
    public static final int[] g6 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] h6 = {16843161};
    public static final int[] i6 = {2130968968};
    public static final int[] j6 = {16843044, 16843045, 16843074, 2130969712, 2130969732, 2130969783, 2130969784, 2130969788, 2130969914, 2130969915, 2130969916, 2130969972, 2130969982, 2130969983};
    public static final int[] k6 = {2130970006};
    public static final int[] l6 = {16842754, 16842994, 16843087};
    /**
     * m6 has 26 entries: the 22 consecutive ids 2130969791 to 2130969812, then 2130969814,
     * 2130969816, 2130969817 and 2130969818. From position 22 on, the id is no longer 2130969791
     * plus the position: position 22 holds 2130969814, not 2130969813.
     */
    public static final int[] m6 = {2130969791, 2130969792, 2130969793, 2130969794, 2130969795, 2130969796, 2130969797, 2130969798, 2130969799, 2130969800, 2130969801, 2130969802, 2130969803, 2130969804, 2130969805, 2130969806, 2130969807, 2130969808, 2130969809, 2130969810, 2130969811, 2130969812, 2130969814, 2130969816, 2130969817, 2130969818};
    public static final int[] N6 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969143, 2130969152, 2130969826, 2130969881};
    public static final int[] b7 = {2130969876};
    /**
     * d7 has 67 entries, positions 0 to 66, in ascending numeric order, the length the 7-suffixed
     * position run needs.
     */
    public static final int[] d7 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969066, 2130969067, 2130969077, 2130969181, 2130969182, 2130969183, 2130969184, 2130969189, 2130969190, 2130969191, 2130969192, 2130969571, 2130969572, 2130969573, 2130969574, 2130969575, 2130969589, 2130969590, 2130969591, 2130969618, 2130969619, 2130969620, 2130969689, 2130969697, 2130969742, 2130969743, 2130969744, 2130969745, 2130969746, 2130969774, 2130969775, 2130969776};
    public static final int[] r8 = {16842804, 2130969053, 2130969054};
    public static final int[] v8 = {16842927, 16843072, 2130968726, 2130968832, 2130968833, 2130968897, 2130968898, 2130968899, 2130968900, 2130968901, 2130968902, 2130969376, 2130969378, 2130969438, 2130969464, 2130969533, 2130969534, 2130969596, 2130969769, 2130969771, 2130969772, 2130969937, 2130969941, 2130969942, 2130969943, 2130969944, 2130969945, 2130969946, 2130969948, 2130969949};
    public static final int[] w8 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968666};
    /**
     * All 12 ids here also occur in L1: 16843552 is at position 0 here but at position 14 in L1.
     */
    public static final int[] x8 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969984};
    public static final int[] y8 = {16842960, 2130968653, 2130968890, 2130968891, 2130969025, 2130969280, 2130969523, 2130969576, 2130969740, 2130969985, 2130969987};
    public static final int[] z8 = {2130968894, 2130969646, 2130969647, 2130969648, 2130969649};
    public static final int[] A8 = {16842752, 16842970, 2130969561, 2130969564, 2130969891};
    public static final int[] B8 = {16842964, 2130968666, 2130968667};
    /**
     * The single id 16842948 is also the first entry of L1, M1, O1, I2 and A5, and the second of
     * J2.
     */
    public static final int[] C8 = {16842948};
    /**
     * 16842960 is at position 0 here, in i and in f6, but at position 1 in x2 and in L1.
     */
    public static final int[] D8 = {16842960, 16842994, 16842995};
}
