package a.a.a;

/**
 * Stand-in for an exception of the obfuscated FTP library a.a.a, which no registry serves:
 * the server sent a reply that is not FTP.
 */
public class n extends Exception {
}
