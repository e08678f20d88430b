// Stand-in for the maker's repository client (com.tibco.infra.repository.RepoClient): a connection to a local project repository (a file or folder).
package com.tibco.infra.repository;

import java.io.File;

public class RepoClient {

	private final File mLocation;

	RepoClient(File location) {
		mLocation = location;
	}

}
