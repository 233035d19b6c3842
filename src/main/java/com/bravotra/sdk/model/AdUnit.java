package com.bravotra.sdk.model;

public interface AdUnit {}
