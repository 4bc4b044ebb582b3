import java.util.jar.JarFile

// with an empty classpathPrefix the bundled jars stand at the unit's root, where the Class-Path points
new JarFile(new File(basedir, 'target/classes/bare-ra-DU-1.0.jar')).withCloseable { du ->
    def names = du.entries().collect { it.name }
    assert names.containsAll(['javax.inject-1.jar', 'aopalliance-1.0.jar'])
    assert !names.any { it.startsWith('content/') || it.startsWith('library/') }
    assert du.manifest.mainAttributes.getValue('Class-Path') == 'javax.inject-1.jar aopalliance-1.0.jar'
}
