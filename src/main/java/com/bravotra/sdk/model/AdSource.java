package com.bravotra.sdk.model;

public interface AdSource {}
