// Stand-in for the host IDE's event requestor; holds only what this project calls.
package com.intellij.debugger.requests;

public interface Requestor {
}
