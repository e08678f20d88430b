/*
 * Loads a root XML schema and the schemas it reaches through imports, includes and nested
 * fragments into a TIBCO namespace cache, then writes each reached document back out as UTF-8 text
 * under a new name. resolve supplies schema bytes to the parser through an entity resolver. It
 * then walks each cached document into a TnsFragmentGraph, whose nodes are keyed by document
 * location and whose edges record import and include references, and passes the graph to
 * resolveContent. That method serializes every node with an XSDWriter whose two location resolvers
 * read maps built from the graph edges, so references in the output point at the other nodes'
 * aliases. The root is named with the caller's rootSchemaURI and the other documents are numbered
 * from the prefix and extension.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.xml.data.primitive.DefaultNamespaceContext;
import com.tibco.xml.data.primitive.MutableNamespaceContext;
import com.tibco.xml.schema.SmSchemaFragment;
import com.tibco.xml.tns.cache.TnsCache;
import com.tibco.xml.tns.impl.TargetNamespaceCache;
import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.tns.parse.TnsFragment;
import com.tibco.xml.tns.parse.TnsImport;
import com.tibco.xml.tns.parse.TnsInclude;
import com.tibco.xml.tns.parse.helpers.TnsURLClosure;
import com.tibco.xml.util.XSDWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves schema imports and includes
 */
public class SchemaClosureHelper {

    /**
     * @param schemaUrlContentMap
     *            all schemas referenced by the rootschema
     */
    public static Set<SchemaClosure> resolve(final Map<String,byte[]> schemaUrlContentMap,
    											final String rootSchemaURI, final byte[] rootSchemaBytes, final String rootSchemaURL,
    											final String schemaFilePrefix, final String schemaFileExtn)
            throws IOException {

        // Returns an empty set without parsing when there is nothing to resolve or any root
        // argument is null. rootSchemaURI becomes the root's output name, while rootSchemaURL is
        // the location the parse starts from.
        if ((schemaUrlContentMap == null) || schemaUrlContentMap.isEmpty() ||
            (rootSchemaURI == null) || (rootSchemaBytes == null) || (rootSchemaURL == null)) {
            return Collections.emptySet();
        }

        // Serves schema text from memory. The root URL gets rootSchemaBytes, any other systemId is
        // looked up in the map by its exact string, and a null return leaves SAX to open the
        // systemId itself.
        final EntityResolver entityResolver = new EntityResolver() {

            @Override
            public InputSource resolveEntity(final String publicId, final String systemId)
                    throws SAXException, IOException {
                final byte[] schemaBytes = (systemId.equals(rootSchemaURL)) ? rootSchemaBytes : schemaUrlContentMap.get(systemId);
                return (schemaBytes != null)
                        ? new InputSource(new StringReader(new String(schemaBytes))) : null;
            }
        };

        final TnsCache tnsCache = new TargetNamespaceCache();
        // Parsing starts from rootSchemaURL alone, and the resolver above supplies the text for
        // each systemId the parse asks for.
        TnsURLClosure.closure(tnsCache, new String[] { rootSchemaURL }, entityResolver);

        // dependency graph
        final TnsFragmentGraph tnsFragmentGraph = new TnsFragmentGraph(rootSchemaURI,
                tnsCache.getDocument(rootSchemaURL).getLocation(), schemaFilePrefix, schemaFileExtn);

        // Every cached document is walked, not only those reached from the root. addNode ignores
        // locations it has already seen, so a document reached by an earlier walk adds no second
        // node.
        for (Iterator<String> tnsDocLocations = tnsCache.getLocations(); tnsDocLocations.hasNext();) {
            buildTnsFragmentGraph(tnsCache.getDocument(tnsDocLocations.next()), tnsFragmentGraph);
        }

        return resolveContent(tnsFragmentGraph);
    }

    private static void buildTnsFragmentGraph(final TnsDocument tnsDocument, final TnsFragmentGraph tnsFragmentGraph) {
        buildTnsFragmentGraph(tnsDocument.getSingleFragment(), tnsFragmentGraph);
    }

    /**
     * Depth-first walk: adds the fragment as a node, records its import and include edges,
     * recurses into each newly recorded target, then into nested fragments.
     */
    private static void buildTnsFragmentGraph(final TnsFragment tnsFragment, final TnsFragmentGraph tnsFragmentGraph) {
        final TnsFragmentNode tnsFragmentNode = tnsFragmentGraph.addNode(tnsFragment);

        // A null fragment, or one whose document location already has a node, ends the walk here.
        // This is what stops cycles such as two schemas importing each other.
        if (tnsFragmentNode == null) {
            return;
        }

        TnsImport tnsImport;
        for (Iterator<TnsImport> tnsImports = tnsFragment.getImports(); tnsImports.hasNext();) {
            tnsImport = tnsImports.next();
            // addEdge returns false for an import this node already holds (same namespace and
            // location), so it is not followed twice. An import whose document was not loaded is
            // still recorded but is not followed.
            if (tnsFragmentNode.addEdge(tnsImport) && (tnsImport.getDocument() != null)) {
                buildTnsFragmentGraph(tnsImport.getDocument().getSingleFragment(), tnsFragmentGraph);
            }
        }

        TnsInclude tnsInclude;
        for (Iterator<TnsInclude> tnsIncludes = tnsFragment.getIncludes(); tnsIncludes.hasNext();) {
            tnsInclude = tnsIncludes.next();
            // Include edges are deduplicated by location alone and follow the same null-document
            // rule as imports.
            if (tnsFragmentNode.addEdge(tnsInclude) && (tnsInclude.getDocument() != null)) {
                buildTnsFragmentGraph(tnsInclude.getDocument().getSingleFragment(), tnsFragmentGraph);
            }
        }

        // redefines and overrides are not followed

        // tns fragments
        for (Iterator<TnsFragment> tnsFragments = tnsFragment.getFragments(); tnsFragments.hasNext();) {
            // Each nested fragment goes through addNode like any other, so it yields a node only
            // if its document location is not yet keyed.
            buildTnsFragmentGraph(tnsFragments.next(), tnsFragmentGraph);
        }
    }

    /**
     * Turns each graph node into a SchemaClosure holding the node's alias, its original location
     * and the rewritten text as bytes. One XSDWriter and one pair of resolvers serve all nodes.
     */
    private static Set<SchemaClosure> resolveContent(final TnsFragmentGraph tnsFragmentGraph) throws IOException {

        final MutableNamespaceContext nsCtx = new DefaultNamespaceContext();
        // Binds the empty prefix to the XML Schema namespace and hands this to the writer as its
        // preferred namespace context.
        nsCtx.add("", "http://www.w3.org/2001/XMLSchema");

        final XSDWriter schemaWriter = new com.tibco.xml.util.XSDWriter();
        schemaWriter.setProperty("com.tibco.xml.util.XSDWriter.PreferredNamespaceContext", nsCtx);
        // Both resolvers copy their location maps from the graph when they are built, so the graph
        // must be complete by this point.
        schemaWriter.setProperty("com.tibco.xml.util.XSDWriter.DeclareImports", new TnsImportLocationResolver(tnsFragmentGraph));
        schemaWriter.setProperty("com.tibco.xml.util.XSDWriter.IncludeLocs", new TnsIncludeLocationResolver(tnsFragmentGraph));

        SchemaClosure schemaClosure;
        // SchemaClosure hashes on uri only, so the set's order does not follow graph order.
        // nodeMap keys are distinct locations, so each node gives one entry.
        final Set<SchemaClosure> closures = new HashSet<>();
        for (TnsFragmentNode node : tnsFragmentGraph.nodeMap.values()) {
            final StringWriter sw = new StringWriter();
            final Writer w = new BufferedWriter(sw);

            schemaWriter.writeXmlHeader(w, "UTF-8");
            // Every fragment must also be an SmSchemaFragment, or this cast throws
            // ClassCastException.
            schemaWriter.write((SmSchemaFragment) node.tnsFragment, w);
            // Flushing moves the BufferedWriter's pending text into the StringWriter before sw is
            // read below.
            w.flush();
            w.close();

            // The header declares UTF-8, and the text is encoded as UTF-8 to match.
            schemaClosure = new SchemaClosure(node.name, node.uri, sw.toString().getBytes(StandardCharsets.UTF_8));
            closures.add(schemaClosure);
        }

        return closures;
    }

    /**
     * Builds the lookup keys shared by edges and resolvers. For example, getUID("urn:a", "a.xsd")
     * gives "[urn:a][a.xsd]" and getUID("inc.xsd", null) gives "[inc.xsd][null]". %1s sets a
     * minimum width of one, so an empty part becomes a single space.
     */
    private static String getUID(final String part1, final String part2) {
        return String.format("[%1s][%2s]", part1, part2);
    }

    /**
     * Result of resolve: output name, source document location and rewritten schema bytes.
     * Equality and hash use uri only.
     */
    public static class SchemaClosure {
        public final String name, uri;
        public final byte[] data;

        SchemaClosure(final String name, final String uri, final byte[] data) {
            this.name = name;
            this.uri = uri;
            this.data = data;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            return uri == null ? 0 : uri.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(final Object o) {

            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            final SchemaClosure that = (SchemaClosure) o;
            // Two closures with the same uri are equal even when their name or data differ, and
            // two null uris count as equal.
            if (uri == null) {
                return (that.uri == null) ? true : false;
            }
            return uri.equals(that.uri);
        }

        @Override
        public String toString() {
            return new StringBuilder(String.valueOf(name)).append(" = ").append(uri).toString();
        }
    }

    /**
     * Tells the XSDWriter to declare every import and swaps each import location found in the map
     * for the target node's alias.
     */
    private static class TnsImportLocationResolver implements XSDWriter.DeclareImportsTns {
        private final Map<String, String> importLocationMap;

        TnsImportLocationResolver(final TnsFragmentGraph graph) {
            importLocationMap = graph.getImportLocationMap();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean declareImport(final String ns) {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLocation(final String ns) {
            // Gives no location for a namespace alone; rewriting happens only in the two-argument
            // form, where the existing location is known.
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLocation(final String ns, final String existingLocation) {
            // Example: an import of urn:b at b.xsd is looked up as "[urn:b][b.xsd]". If the graph
            // mapped that edge to closure2, closure2 is returned; otherwise b.xsd is kept.
            final String newLocation = importLocationMap.get(SchemaClosureHelper.getUID(ns, existingLocation));
            return (newLocation != null) ? newLocation : existingLocation;
        }
    }

    /**
     * Rewrites include locations by location string alone, keeping the original location when no
     * key matches.
     */
    private static class TnsIncludeLocationResolver implements XSDWriter.DeclareIncludes {
        private final Map<String, String> includeLocationMap;

        TnsIncludeLocationResolver(final TnsFragmentGraph graph) {
            includeLocationMap = graph.getIncludeLocationMap();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLocation(final String originalLocation) {
            final String newLocation = includeLocationMap.get(SchemaClosureHelper.getUID(originalLocation, null));
            return (newLocation != null) ? newLocation : originalLocation;
        }
    }

    /**
     * Maintains the dependency graph (aka closure) of TnsFragments.
     */
    private static class TnsFragmentGraph {
        /**
         * rootName is the alias for the node at rootUri, and aliasPattern is a format with one
         * integer slot used for all other nodes.
         */
        final String rootName, rootUri, aliasPattern;
        /**
         * Keyed by document location, this map also serves as the walk's visited set. Hashtable
         * rejects null keys, so get(null) throws NullPointerException.
         */
        final Map<String, TnsFragmentNode> nodeMap = new Hashtable<>(0);

        /**
         * The counter is incremented before use, so the first non-root alias is numbered 1.
         */
        private int aliasCounter = 0;

        TnsFragmentGraph(final String rootName, final String rootUri, final String fileNamePrefix,
        					final String fileExtn) {
            this.rootName = rootName;
            this.rootUri = rootUri;
            // Example: prefix "svc" and extension "xsd" give "svc_closure%1d.xsd", so the second
            // non-root node is named svc_closure2.xsd. A null prefix and a null extension give
            // "closure%1d".
            this.aliasPattern = new StringBuilder((fileNamePrefix == null) ? ""
                    : new StringBuilder(fileNamePrefix).append("_").toString()).append("closure%1d")
                    .append((fileExtn == null) ? "" : new StringBuilder(".").append(fileExtn).toString()).toString();
        }

        TnsFragmentNode addNode(final TnsFragment fragment) {
            if (fragment == null) {
                return null;
            }

            final String uri = fragment.getDocument().getLocation();
            if (nodeMap.containsKey(uri)) {
                return null;
            }

            // Only the document at rootUri keeps rootName. Other numbers are handed out in walk
            // order, which follows the cache's location iteration.
            final String alias = uri.equals(rootUri) ? rootName
                    : String.format(aliasPattern, ++aliasCounter);
            final TnsFragmentNode node = new TnsFragmentNode(fragment, alias);
            nodeMap.put(uri, node);
            return node;
        }

        // return the import locations rewritten to point to the new names
        Map<String, String> getImportLocationMap() {
            // Maps each import edge's key to the alias of the node at that edge's target location.
            final Map<String, String> locationMap = new HashMap<>();

            TnsFragmentNode node;
            for (Iterator<TnsFragmentNode> values = nodeMap.values().iterator(); values.hasNext();) {
                node = values.next();
                for (TnsFragmentEdge edge : node.getImportEdges()) {
                    try {
                        // An edge with no loaded target has a null uri, and either
                        // Hashtable.get(null) or .name on a missing node throws
                        // NullPointerException. The edge is then skipped and the writer keeps its
                        // original location. Keys name no source node, so equal keys from
                        // different nodes end up as one entry.
                        locationMap.put(edge.uid, nodeMap.get(edge.uri).name);
                    } catch (NullPointerException e) {
                        // missing node or dangling reference?
                        // continue
                    }
                }

            }
            return locationMap;
        }

        // return the include locations rewritten to point to the new names
        Map<String, String> getIncludeLocationMap() {
            final Map<String, String> locationMap = new HashMap<>();

            TnsFragmentNode node;
            for (Iterator<TnsFragmentNode> values = nodeMap.values().iterator(); values.hasNext();) {
                node = values.next();

                for (TnsFragmentEdge edge : node.getIncludeEdges()) {
                    try {
                        // Same skipping rule as for imports. Include keys hold only the location,
                        // so a given location maps to one alias whichever node includes it.
                        locationMap.put(edge.uid, nodeMap.get(edge.uri).name);
                    } catch (NullPointerException e) {
                        // missing node or dangling reference?
                    	// continue
                    }
                }
            }

            return locationMap;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return new StringBuilder("graph::")
                    .append(nodeMap.values().toString()).toString();
        }
    }

    /**
     * Holds one reached document's fragment and alias, plus its edges in recording order. Equality
     * uses uid (namespace plus location), while the graph keys nodes by location alone.
     */
    private static class TnsFragmentNode {
        final String uid, uri, name;
        final TnsFragment tnsFragment;
        final Set<TnsFragmentEdge> tnsFragmentEdges = new LinkedHashSet<>(0);

        TnsFragmentNode(final TnsFragment fragment, final String alias) {
            Objects.requireNonNull(fragment);
            Objects.requireNonNull(alias);

            tnsFragment = fragment;
            uid = SchemaClosureHelper.getUID(fragment.getNamespaceURI(),
                    fragment.getDocument().getLocation());
            uri = fragment.getDocument().getLocation();
            name = alias;
        }

        boolean addEdge(final TnsImport importItem) {
            if (importItem == null) {
                return false;
            }

            // Returns false when an edge of the same type and uid is already held, which the walk
            // uses to avoid following a reference twice.
            return tnsFragmentEdges.add(new TnsFragmentEdge(importItem));
        }

        boolean addEdge(final TnsInclude includeItem) {
            if (includeItem == null) {
                return false;
            }

            return tnsFragmentEdges.add(new TnsFragmentEdge(includeItem));
        }

        Set<TnsFragmentEdge> getImportEdges() {
            final Set<TnsFragmentEdge> edges = new LinkedHashSet<>(0);
            for (TnsFragmentEdge e : tnsFragmentEdges) {
                if (e.type == TnsFragmentEdge.ImportType) {
                    edges.add(e);
                }
            }
            return edges;
        }

        Set<TnsFragmentEdge> getIncludeEdges() {
            final Set<TnsFragmentEdge> edges = new LinkedHashSet<>(0);
            for (TnsFragmentEdge e : tnsFragmentEdges) {
                if (e.type == TnsFragmentEdge.IncludeType) {
                    edges.add(e);
                }
            }
            return edges;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(final Object o) {
            if (o == null || o.getClass() != getClass()) {
                return false;
            }

            final TnsFragmentNode that = (TnsFragmentNode) o;
            return uid.equals(that.uid);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            return uid.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("node::fragment:alias=").append(name)
                    .append("; uid=").append(uid)
                    .append("; edges=").append(tnsFragmentEdges);
            return sb.toString();
        }
    }

    /**
     * One import or include reference. uid is the key the writer's resolvers look up, and uri is
     * the loaded target's location, or null when none was loaded.
     */
    private static class TnsFragmentEdge {
        static final int ImportType = 0, IncludeType = 1;

        final String uid, uri;
        final int type;

        TnsFragmentEdge(final TnsImport importItem) {
            Objects.requireNonNull(importItem);

            // Import keys combine namespace and written location, for example "[urn:b][b.xsd]".
            uid = SchemaClosureHelper.getUID(importItem.getNamespaceURI(),
                    importItem.getLocation());
            uri = (importItem.getDocument() == null) ? null
                    : importItem.getDocument().getLocation();
            type = ImportType;
        }

        TnsFragmentEdge(final TnsInclude includeItem) {
            Objects.requireNonNull(includeItem);

            // Include keys carry the location only, for example "[inc.xsd][null]", matching the
            // key TnsIncludeLocationResolver builds.
            uid = SchemaClosureHelper.getUID(includeItem.getLocation(), null);
            uri = (includeItem.getDocument() == null) ? null
                    : includeItem.getDocument().getLocation();
            type = IncludeType;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(final Object o) {
            if (o == null || o.getClass() != getClass()) {
                return false;
            }

            final TnsFragmentEdge that = (TnsFragmentEdge) o;
            // uri is left out, so two references with the same key count as one edge even if they
            // loaded different documents.
            return ((type == that.type) && uid.equals(that.uid));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            return type * 31 + uid.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append((type == ImportType) ? "import" : "include")
                    .append(":uid=").append(uid)
                    .append("; targetDoc=").append(uri);
            return sb.toString();
        }
    }
}
