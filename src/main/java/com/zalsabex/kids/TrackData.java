package com.zalsabex.kids;

// SKELETON: to be filled in.
public class TrackData {
}
