package a.a.a;

/**
 * Stand-in for an exception of the obfuscated FTP library a.a.a, which no registry serves:
 * a listing is not in the parser's format.
 */
public class o extends Exception {
}
