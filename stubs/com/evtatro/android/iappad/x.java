// Stand-in for the evtatro in-app ad SDK's ad view type, the first argument of that SDK's class A.
package com.evtatro.android.iappad;

class x {
}
