// Stand-in for QuickBlox's QBEnvironment: the push environment.
package com.quickblox.messages.model;

public enum QBEnvironment { DEVELOPMENT, PRODUCTION }
