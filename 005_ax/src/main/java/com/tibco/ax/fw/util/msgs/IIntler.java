package com.tibco.ax.fw.util.msgs;

public interface IIntler {
}
