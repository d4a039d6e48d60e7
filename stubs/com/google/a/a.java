// Stand-in for the empty type that RequestManager subclasses, under a shortened name no registry serves.
package com.google.a;

public abstract class a {
}
