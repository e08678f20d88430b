package com.tibco.ax.fw.runtime.bcws.impl;

public interface IBCWSConstants {
}
