package a.a.a;

/**
 * Stand-in for the list parser of the obfuscated FTP library a.a.a, which no registry serves:
 * reads the lines of a LIST reply, or throws o when they are not in its format.
 */
public interface p {
    m[] a(String[] lines) throws o;
}
