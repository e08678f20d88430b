// Stand-in for the maker's repository client exception (com.tibco.infra.repository.RepoException).
package com.tibco.infra.repository;

public class RepoException extends Exception {

	private static final long serialVersionUID = 1L;

	public RepoException(String msg) {
		super(msg);
	}
}
