/*
 * Stand-in for the host's time signature; not the real host.
 * hUR() packs it into one int, which TMF and TtY take apart.
 */
package unnamed;

public record pHd(int numerator, int denominator) {

    public int hUR() { return numerator << 16 | denominator; }

    public static int TMF(int packed) { return packed >>> 16; }

    public static int TtY(int packed) { return packed & 0xFFFF; }
}
