// Stand-in for the myTarget SDK's Reward, written for this project's tests and example.
package com.my.target.ads;

public final class Reward {
}
