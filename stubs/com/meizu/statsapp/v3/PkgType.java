// Stand-in for the Flyme analytics SDK (com.meizu.statsapp.v3), which no registry serves: the kind of
// package that reports.
package com.meizu.statsapp.v3;

public enum PkgType {
    APP
}
