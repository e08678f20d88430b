// Stand-in for the maker's repository client factory (com.tibco.infra.repository.RepoFactory): the repository server is not rebuilt, so only local repositories (file paths or file: URLs) connect.
package com.tibco.infra.repository;

import java.io.File;
import java.util.Properties;

public class RepoFactory {

	public RepoFactory(Properties settings) {
	}

	public static RepoClient newClient(String url) throws RepoException {
		if (url == null || url.length() == 0)
			throw new RepoException("No repository URL");
		String path = url.startsWith("file:") ? url.substring(5) : url;
		File f = new File(path);
		if (!f.exists())
			throw new RepoException("Repository not available: " + url + " (only local repositories are supported)");
		return new RepoClient(f);
	}
}
