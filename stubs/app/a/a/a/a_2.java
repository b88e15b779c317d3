package a.a.a;

/**
 * Stand-in for an exception of the obfuscated FTP library a.a.a, which no registry serves:
 * a data transfer was aborted.
 */
public class a_2 extends Exception {
}
