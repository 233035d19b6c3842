package com.bravotra.sdk.model;

public final class AdFormat {}
