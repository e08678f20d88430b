/*
 * Opens a configuration repository for editing from four database connection settings, then hands
 * itself to helper objects that act on that repository. The constructor puts the settings into a
 * Properties set, builds the repository from it and opens it for edit with a permissive auth
 * context. Any RepositoryException becomes a ConfigException. close releases the repository and
 * records that, and finalize calls close only while that flag is false.
 */
package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.RepositoryException;
import com.tibco.ax.fw.impl.om.OmUserAuthContext;

import java.util.Properties;

public class RepositoryConnection {
    private IRepository repository;
    private boolean repositoryClosed;
    
    /**
     * Properties extends Hashtable, so put throws NullPointerException for a null value; every one
     * of the four arguments must be non-null.
     */
    public RepositoryConnection(String url, String driver, String user,
                                String password) throws ConfigException {
        super();
        try {
            Properties properties = new Properties();
            properties.put("bc.repo.db.url", url);
            properties.put("bc.repo.db.driver", driver);
            properties.put("bc.repo.db.user", user);
            properties.put("bc.repo.db.password", password);
            
            ConfigurationRepository cr = new ConfigurationRepository(properties);
            
            OmUserAuthContext authContext =
                new OmUserAuthContext("", "");
            // Permit everything.
            authContext.setAccess("*", true, true);
            // This is called on the class, not on cr, before the repository is opened for edit.
            ConfigurationRepository.WantToRegisterPeerChanges(false);
            repository = cr.openForEdit(authContext);
        } catch (RepositoryException e) {
            throw new ConfigException(e.getMessage());
        }
    }
    
    /**
     * The flag is set only when a repository is present, so with a null repository close does
     * nothing and the flag stays false.
     */
    public void close() {
        if (repository != null) {
            repository.close();
            repositoryClosed = true;
        }
    }
    
    @Override
    public void finalize() throws Throwable {
        if (!repositoryClosed) {
            close();
        }
        super.finalize();
    }
    
    /**
     * Each call builds a new helper around this connection rather than around the current
     * repository. UsersHelperImpl, for one, calls getRepository on every operation, so a later
     * setRepository changes what it works on.
     */
    public IParticipants getParticipantsHelper() {
        return new ParticipantsHelperImpl(this);
    }    
    
    public IBusinessAgreements getBusinessAgreementsHelper() {
        return new BusinessAgreementsHelperImpl(this);
    }    
    
    public IGrammar getGrammarHelper() {
        return new GrammarHelperImpl(this);
    }
    
    public IOperations getOperationsHelper() {
        return new OperationsHelperImpl(this);
    }
    
    public IUsers getUsersHelper() {
        return new UsersHelperImpl(this);
    }
    
    public ICustomModel getCustomModelHelper() {
        return new CustomModelHelperImpl(this);
    }

    public IRepository getRepository() {
        return repository;
    }

    /**
     * Replacing the repository does not reset repositoryClosed; callers must keep the two
     * consistent themselves.
     */
    public void setRepository(IRepository repository) {
        this.repository = repository;
    }

    public boolean isRepositoryClosed() {
        return repositoryClosed;
    }

    public void setRepositoryClosed(boolean repositoryClosed) {
        this.repositoryClosed = repositoryClosed;
    }
}
