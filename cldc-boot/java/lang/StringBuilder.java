package java.lang;

/**
 * Compile-time stand-in, never packaged: CLDC 1.1 has no StringBuilder, but javac (target 8)
 * compiles string concatenation ("a" + b) to StringBuilder calls. This class goes on the boot
 * class path of the main compile only; at run time MicroEmulator's JVM has the real one.
 */
public final class StringBuilder {
    public StringBuilder() {}
    public StringBuilder append(String s) { return this; }
    public StringBuilder append(Object o) { return this; }
    public StringBuilder append(boolean b) { return this; }
    public StringBuilder append(char c) { return this; }
    public StringBuilder append(int i) { return this; }
    public StringBuilder append(long l) { return this; }
    public StringBuilder append(float f) { return this; }
    public StringBuilder append(double d) { return this; }
    public String toString() { return ""; }
}
