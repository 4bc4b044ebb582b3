/*
 * Maven goal that packages the build output into a JAR and, for some modules, also into a
 * deployable-unit JAR. The artifactId suffix ("ratype", "ra" or "event") picks which descriptor
 * XML is copied from basedir/xml into contentDirectory/META-INF before that directory is archived.
 * For "ratype" and "ra" ids, a second "-DU-" JAR is built around the first one,
 * deployable-unit.xml and the non-optional runtime dependencies, and then deployed to the local
 * repository. generateManifest builds each manifest, writes it to
 * targetDirectory/META-INF/MANIFEST.MF and attaches it to the given archiver, so it must run
 * before that archiver's createArchive call. execute runs the whole build and records the main JAR
 * as the project artifact.
 */
package org.fenretor.mojo.ra;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.maven.archiver.MavenArchiveConfiguration;
import org.apache.maven.archiver.MavenArchiver;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.artifact.deployer.ArtifactDeployer;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.handler.ArtifactHandler;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.artifact.resolver.filter.ScopeArtifactFilter;
import org.apache.maven.artifact.versioning.VersionRange;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectHelper;
import org.codehaus.plexus.archiver.ArchiverException;
import org.codehaus.plexus.archiver.jar.JarArchiver;
import org.codehaus.plexus.archiver.jar.Manifest;
import org.codehaus.plexus.archiver.jar.ManifestException;
import org.codehaus.plexus.util.FileUtils;
import org.codehaus.plexus.util.IOUtil;

/**
 * @goal single
 * @requiresDependencyResolution test
 */
public class RaPluginMojo extends AbstractMojo {

	private static final String[] DEFAULT_EXCLUDES = new String[] {"**/package.html" };
	/**
	 * Ant-style pattern: only files whose names contain a dot match, so extensionless files in the
	 * added directories are left out.
	 */
	private static final String[] DEFAULT_INCLUDES = new String[] {"**/*.*" };
	
	/**
	 * Descriptor names, each copied from basedir/xml; a missing file makes the copy throw, which
	 * ends the build with a MojoExecutionException.
	 */
	private static final String DEPLOYABLE_UNIT_XML = "deployable-unit.xml";
	private static final String RA_JAR_XML = "resource-adaptor-jar.xml";
	private static final String RATYPE_JAR_XML = "resource-adaptor-type-jar.xml";
	private static final String EVENT_JAR_XML = "event-jar.xml";
	
	/**
	 * @parameter expression="${basedir}"
	 * @required
	 */
	private File basedir;
	
    /**
     * Directory containing the classes.
     *
     * @parameter expression="${project.build.outputDirectory}"
     * @required
     */
	private File targetDirectory;	

    /**
     * Name of the generated JAR.
     *
     * @parameter alias="jarName" expression="${jar.finalName}" default-value="${project.build.finalName}"
     * @required
     */
    private String finalName;	
    
    /**
     * Prefix for the dependency entries of the Class-Path.
     *
     * @parameter expression="${archive.manifestFile}"
     */
    private String classpathPrefix = "library";
    
    /**
     * The archiver used for the JAR.
     *
     * @component role="org.codehaus.plexus.archiver.Archiver" roleHint="jar"
     */
    private JarArchiver jarArchiver;

    /**
     * The archiver used for the deployable unit.
     *
     * @component role="org.codehaus.plexus.archiver.Archiver" roleHint="jar"
     */
    private JarArchiver duArchiver;    
    
   /**
   * The Maven project instance.
   *
   * @parameter expression="${project}"
   * @required
   * @readonly
   */
   private MavenProject project;
   
   
   /**
	 * The Maven project helper class.
	 * 
	 * @component
	 */
   private MavenProjectHelper projectHelper;   

   /**
    * Directory holding the content to package.
    *
    * @parameter expression="${project.build.directory}/content"
    * @required
    */
   private File contentDirectory;
   
   /**
    * @component
    */
   protected ArtifactFactory factory;   
   
   /**
    * @component
    */
   protected ArtifactResolver  resolver;
   
   /**
    * @parameter expression="${localRepository}"
    */
   protected ArtifactRepository local;
   
   /**
    * @component
    */
   private ArtifactDeployer     deployer;
   
   /**
    * @component roleHint="jar"
    */
   ArtifactHandler              artifactHandler;
 
   /**
    * Holds the MANIFEST.MF path from the latest generateManifest call; it is assigned in a finally
    * block, so it is set even when writing failed.
    */
   private File manifestFile;
   
   /**
    * Builds the main JAR and, for "ratype" or "ra" ids, the deployable unit; any exception on the
    * way, including a NullPointerException, is wrapped into one MojoExecutionException.
    */
   public File createArchive() throws MojoExecutionException {
       // The JAR is written to the build output directory, e.g. finalName "foo-ra-1.0" gives
       // "foo-ra-1.0.jar" there.
       File jarFile = new File( targetDirectory, finalName + ".jar" );
       MavenArchiver archiver = new MavenArchiver();
       
       archiver.setArchiver( jarArchiver );
       archiver.setOutputFile( jarFile );       
       
       getLog().info("PROCESSING artifactID:"+ project.getArtifactId());
       
       try {
	       // Both directories must exist before descriptors are copied into META-INF.
	       FileUtils.mkdir(contentDirectory.getAbsolutePath());
	       FileUtils.mkdir(contentDirectory + "/META-INF");
                		   
	       // The suffixes are distinct enough that at most one of the three branches runs; an id
	       // matching none gets no descriptor and no content, only the manifest.
	       if(project.getArtifactId().endsWith("ratype")){
	    	   FileUtils.copyFileToDirectory(this.basedir + "/" + "xml" + "/" + RATYPE_JAR_XML, contentDirectory + "/META-INF");
	    	   
	           // Adds the whole content directory at the archive root, including the META-INF that
	           // now holds the descriptor.
	           archiver.getArchiver().addDirectory( new File(contentDirectory.getAbsolutePath() + "/"), DEFAULT_INCLUDES, FileUtils.getDefaultExcludes());           
	           // addDirectory prefixes entries with the directory name, so this adds the same
	           // files again under "META-INF/".
	           addDirectory( archiver, new File( contentDirectory + "/META-INF" ) );
	       }
	       
	      
	       if(project.getArtifactId().endsWith("ra")){          
	           
	           FileUtils.copyFileToDirectory(this.basedir + "/" + "xml" + "/" + RA_JAR_XML, contentDirectory + "/META-INF");
		       
	           archiver.getArchiver().addDirectory( new File(contentDirectory.getAbsolutePath() + "/"), DEFAULT_INCLUDES, FileUtils.getDefaultExcludes());           
	           addDirectory( archiver, new File( contentDirectory + "/META-INF" ) );	       	       
	             
	       }
	       
	       if(project.getArtifactId().endsWith("event")){
              
	           FileUtils.copyFileToDirectory(this.basedir + "/" + "xml" + "/" + EVENT_JAR_XML, contentDirectory + "/META-INF");
	            
	           archiver.getArchiver().addDirectory( new File(contentDirectory.getAbsolutePath() + "/"), DEFAULT_INCLUDES, FileUtils.getDefaultExcludes());           
	           addDirectory( archiver, new File( contentDirectory + "/META-INF" ) );	
	             
	       }
	      
	       // Must run before createArchive: the manifest reaches the JAR through the archiver,
	       // while the returned configuration is a plain default one.
	       MavenArchiveConfiguration archive = generateManifest( archiver.getArchiver() );
	       archiver.createArchive( project, archive );
	       
	       if(project.getArtifactId().endsWith("ratype")){
		       // E.g. artifactId "foo-ratype", version "1.0" gives "foo-ratype-DU-1.0.jar" in
		       // targetDirectory.
		       String duJarName = project.getArtifactId() + "-DU-" + project.getVersion();
		       File duFile = new File( targetDirectory, duJarName + ".jar" );
		       MavenArchiver archiverDu = new MavenArchiver();
		       
		       archiverDu.setArchiver( duArchiver );
		       archiverDu.setOutputFile( duFile );
		       // The main JAR just written is stored at the root of the deployable unit under its
		       // own file name.
		       archiverDu.getArchiver().addFile(new File(targetDirectory, finalName + ".jar"), finalName + ".jar");
		       
		       String eventsJarPath = this.basedir + "/" + "events" + "/target/" ;
	           // E.g. parent artifactId "foo", version "1.0" looks for
	           // basedir/events/target/foo-event-1.0.jar; a project with no parent fails here with
	           // a NullPointerException, which the outer catch wraps.
	           String eventsJarName = project.getParent().getArtifactId() + "-event" + "-" + project.getVersion() + ".jar";
	           
		       archiverDu.getArchiver().addFile(new File(eventsJarPath, eventsJarName), eventsJarName);

		       // targetDirectory/META-INF was created by generateManifest and already holds
		       // MANIFEST.MF; the whole directory goes into the DU under "META-INF/".
		       FileUtils.copyFileToDirectory(this.basedir + "/" + "xml" + "/" + DEPLOYABLE_UNIT_XML, targetDirectory + "/META-INF");
		       
		       addDirectory( archiverDu, new File( targetDirectory + "/META-INF" ) );	       

		       Set artifacts = project.getArtifacts();
		       Iterator iter = artifacts.iterator();
		       
		       while ( iter.hasNext() )
		       {
					Artifact artifact = (Artifact) iter.next();
					
					// A runtime-scope filter accepts compile- and runtime-scoped artifacts, so
					// test and provided dependencies are left out.
					ScopeArtifactFilter filter = new ScopeArtifactFilter( Artifact.SCOPE_RUNTIME );
					
					if (!artifact.isOptional() && filter.include( artifact ) ){
					  
					  // With the default prefix "library", each JAR is copied to
					  // contentDirectory/library and the entire folder is added under "library/",
					  // matching the "library/name.jar" entries in the Class-Path.
					  if (!classpathPrefix.equals("")){					
						 FileUtils.copyFileToDirectory(artifact.getFile(), new File(contentDirectory.getAbsolutePath() + "/" + classpathPrefix));
			             addDirectory( archiverDu, new File(contentDirectory.getAbsolutePath() + "/" + classpathPrefix)); 
					  }else{
						 // With an empty prefix the JAR is copied to the content root and added at
						 // the DU root by its file name, matching bare names in the Class-Path.
						 FileUtils.copyFileToDirectory(artifact.getFile(), new File(contentDirectory.getAbsolutePath()));
				         addFile( archiverDu, artifact.getFile() );
					  }
					   
					  getLog().info("add dependencies " + artifact + " to " + project.getArtifactId());
				    }
				    
		       }		       
		       
	           // A second manifest is built, overwriting the MANIFEST.MF file on disk and
	           // attaching to the DU archiver.
	           archive = generateManifest( archiverDu.getArchiver() );
		       archiverDu.createArchive( project, archive );
		       getLog().info("ratype deployable unit successfully created");
		       
		       // Coordinates are groupId, artifactId + "-DU", the project version, type "jar" and
		       // an empty classifier, e.g. foo-ratype-DU 1.0.
		       Artifact artifact = new DefaultArtifact( project.getGroupId(), 
		    		   								    project.getArtifactId() + "-DU",
										     	     	VersionRange.createFromVersion(project.getVersion()), 
										     	     	Artifact.SCOPE_RUNTIME,
										     	     	"jar", 
										     	     	"", 
										     	     	artifactHandler);

		       artifact.setFile( duFile );
		       
			   // The local repository is passed as both the deploy target and the local
			   // repository, so the unit is only installed locally.
			   deployer.deploy( duFile, artifact, local, local );
			   getLog().info("ratype deployable unit successfully deployed on local repository");
	       }
	       
	       // Same steps as the "ratype" branch except that no events JAR is added to the unit.
	       if(project.getArtifactId().endsWith("ra")){
		       String duJarName = project.getArtifactId() + "-DU-" + project.getVersion();
		       File duFile = new File( targetDirectory, duJarName + ".jar" );
		       MavenArchiver archiverDu = new MavenArchiver();
		       
		       archiverDu.setArchiver( duArchiver );
		       archiverDu.setOutputFile( duFile );
		       archiverDu.getArchiver().addFile(new File(targetDirectory, finalName + ".jar"), finalName + ".jar");
		       
		       FileUtils.copyFileToDirectory(this.basedir + "/" + "xml" + "/" + DEPLOYABLE_UNIT_XML, targetDirectory + "/META-INF");
		       
		       addDirectory( archiverDu, new File( targetDirectory + "/META-INF" ) );	       

		       Set artifacts = project.getArtifacts();
		       Iterator iter = artifacts.iterator();
		       
		       while ( iter.hasNext() )
		       {
					Artifact artifact = (Artifact) iter.next();
					
					ScopeArtifactFilter filter = new ScopeArtifactFilter( Artifact.SCOPE_RUNTIME );
					
					if (!artifact.isOptional() && filter.include( artifact ) ){
					  
					  if (!classpathPrefix.equals("")){					
						 FileUtils.copyFileToDirectory(artifact.getFile(), new File(contentDirectory.getAbsolutePath() + "/" + classpathPrefix));
			             addDirectory( archiverDu, new File(contentDirectory.getAbsolutePath() + "/" + classpathPrefix)); 
					  }else{
						 FileUtils.copyFileToDirectory(artifact.getFile(), new File(contentDirectory.getAbsolutePath()));
				         addFile( archiverDu, artifact.getFile() );
					  }
					   
					  getLog().info("add dependencies " + artifact);
				    }
				    
		       }
		       
	           archive = generateManifest( archiverDu.getArchiver() );
		       archiverDu.createArchive( project, archive );
		       getLog().info("ra deployable unit successfully created");
		       
		       Artifact artifact = new DefaultArtifact( project.getGroupId(), 
		    		   								    project.getArtifactId() + "-DU",
										     	     	VersionRange.createFromVersion(project.getVersion()), 
										     	     	Artifact.SCOPE_RUNTIME,
										     	     	"jar", 
										     	     	"", 
										     	     	artifactHandler);

		       artifact.setFile( duFile );
		       
			   deployer.deploy( duFile, artifact, local, local );
			   getLog().info("ra deployable unit successfully deployed on local repository");
	       }	       
	   
       }catch (Exception e) {
		 throw new MojoExecutionException("Error assembling DU ", e);
	   }
       
       // Returned even when the id matched no branch.
       return jarFile;
   }
   
    /**
     * Adds a directory only if it exists.
     * @param archiver   The archiver.
     * @param file       The directory to consider for compression.
     *
     * @throws ArchiverException if the directory cannot be added.
     */
    private static void addDirectory( MavenArchiver archiver, File file )
    throws ArchiverException
    {
        // Missing directories are skipped silently instead of failing the archive.
        if ( file.exists() )
        {
            // Entries keep the directory's own name as prefix, e.g. contentDirectory/library/a.jar
            // becomes "library/a.jar".
            archiver.getArchiver().addDirectory( file, file.getName() + "/", 
            		                                                 DEFAULT_INCLUDES, FileUtils.getDefaultExcludes() );
        }
    }
    
    /**
     * Adds a file only if it exists.
     * @param archiver   The archiver.
     * @param file       The file to consider for compression.
     *
     * @throws ArchiverException if the file cannot be added.
     */
    private static void addFile( MavenArchiver archiver, File file )
    throws ArchiverException
    {
        if ( file.exists() )
        {
            // Placed at the archive root under its bare file name.
            archiver.getArchiver().addFile( file, file.getName() );
        }
    }

    /**
     * Adds a file only if it exists.
     * @param archiver         The archiver.
     * @param file             The file to consider for compression.
     * @param destinationDir   The directory prefix of the file in the archive.
     *
     * @throws ArchiverException if the file cannot be added.
     */
    private static void addFile( MavenArchiver archiver, File file, String destinationDir )
    throws ArchiverException
    {
        if ( file.exists() )
        {
            archiver.getArchiver().addDirectory( new File(destinationDir) );
            // destinationDir is joined to the name without a separator, so it needs a trailing
            // slash: "lib/" and "a.jar" give "lib/a.jar".
            archiver.getArchiver().addFile( file, destinationDir + file.getName() );
            
        }
    }
    

    /**
     * Builds the manifest from the project, adds a Class-Path when the base manifest has none,
     * writes it to disk and attaches it to anArchiver; all failures come out as
     * MojoExecutionException.
     */
    private MavenArchiveConfiguration generateManifest(JarArchiver anArchiver) throws MojoExecutionException, 
                                                                                      DependencyResolutionRequiredException {
        Manifest mf = null;
        
        MavenArchiveConfiguration archive = new MavenArchiveConfiguration();
        
        // Creating META-INF here is what later lets the DU branches copy deployable-unit.xml into
        // it.
        File manifestDir = new File(targetDirectory, "META-INF");
        if (!manifestDir.exists()){
          manifestDir.mkdirs();
        }
          
        File manifestFile = new File(manifestDir.getAbsolutePath(), "MANIFEST.MF");
        
        MavenArchiver ma = new MavenArchiver();
       
        ma.setArchiver( anArchiver );
        ma.setOutputFile( manifestFile );

        PrintWriter printWriter = null;
        
        try{

	        // Base manifest produced by MavenArchiver from the project and a default manifest
	        // configuration.
	        mf = ma.getManifest(project, archive.getManifest());
	        
	        Manifest.Attribute classpathAttrib = mf.getMainSection().getAttribute("Class-Path");
	        
	        if (classpathAttrib == null){
	     
            getLog().info("Class-Path Attribute to MANIFEST");
            StringBuffer classpath = new StringBuffer();
            
            // Needs runtime dependency resolution, which the goal's "test" resolution level
            // covers; otherwise DependencyResolutionRequiredException is thrown.
            List classpathElements = project.getRuntimeClasspathElements();

            for (Iterator iter = classpathElements.iterator();iter.hasNext();){
                 File f = new File((String)iter.next());
	               // Only files count, so directory entries such as the classes folder are
	               // skipped.
	               if ( f.isFile() ){
	                   // Entries are space-separated: with prefix "library" and a-1.jar and
	                   // b-2.jar the value is "library/a-1.jar library/b-2.jar", or "a-1.jar
	                   // b-2.jar" with an empty prefix.
	                   if ( classpath.length() > 0 ){
	                	     classpath.append(" ");
	                   }
	                   	               
	                   if (!classpathPrefix.equals("")){
	                       classpath.append(classpathPrefix + "/");
	                   }
	                    
	                   classpath.append(f.getName());
	               }
	               	               
            }
            
            // With no file elements no Class-Path attribute is added at all.
            if ( classpath.length() > 0 ) {
            	classpathAttrib = new Manifest.Attribute("Class-Path", classpath.toString());
            	mf.addConfiguredAttribute(classpathAttrib);
            }
                        
	        }
	        
	        if (classpathAttrib != null){
	          getLog().info("\nClass-Path\n" + classpathAttrib.getValue()+ "\n");
	        }
	
	        // The manifest is written to disk and also attached to the archiver, so the JAR gets
	        // it whether or not the file is packaged.
	        printWriter = new PrintWriter(new FileWriter(manifestFile));
	        mf.write(printWriter);
	        anArchiver.addConfiguredManifest( mf );        
        
        }catch (ManifestException e) {
          throw new MojoExecutionException("Error preparing the manifest: " + e.getMessage(), e);
        }catch(DependencyResolutionRequiredException e){
      	  throw new MojoExecutionException("Error preparing the manifest: " + e.getMessage(), e);
        }catch (IOException e){
          throw new MojoExecutionException("Error preparing the manifest: " + e.getMessage(), e);
        }finally{
          // Closing a writer that was never opened is tolerated, so failures before it was created
          // still reach the rethrow.
          IOUtil.close( printWriter );
          this.manifestFile = manifestFile;
        }
        
        return archive;
    }

    /**
     * Runs the build and records the main JAR as the project's artifact file, so later lifecycle
     * steps such as install pick it up.
     */
    public void execute() throws MojoExecutionException {
       File jarFile = createArchive();
       project.getArtifact().setFile( jarFile );
    }
}
