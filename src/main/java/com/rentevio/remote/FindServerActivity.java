package com.rentevio.remote;

/**
 * Finds and chooses the classroom server.
 */
public class FindServerActivity extends BaseActivity {
}
