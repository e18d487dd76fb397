// Stand-in for the Gnutella core: the type of an authentication answer.
package com.limegroup.gnutella.security;

public class User {
}
