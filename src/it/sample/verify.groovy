import java.util.jar.JarFile

def file = { String path -> new File(basedir, path) }
def names = { String path -> new JarFile(file(path)).withCloseable { j -> j.entries().collect { it.name } as Set } }
def classPath = { String path -> new JarFile(file(path)).withCloseable { it.manifest.mainAttributes.getValue('Class-Path') } }
def repo = new File(localRepositoryPath, 'org/fenretor/sample')

// no suffix: the manifest and the plain jar only, installed as the module's artifact
def util = 'sample-util/target/sample-util-1.0.jar'
assert classPath(util) == 'library/javax.inject-1.jar library/aopalliance-1.0.jar library/slf4j-nop-1.7.36.jar library/slf4j-api-1.7.36.jar library/jsr250-api-1.0.jar'
assert !file('sample-util/target/sample-util-DU-1.0.jar').exists()
assert new File(repo, 'sample-util/1.0/sample-util-1.0.jar').bytes == file(util).bytes

// event: its class and descriptor, no unit
def event = 'sample-ratype/events/target/sample-event-1.0.jar'
assert names(event).containsAll(['sample/Event.class', 'META-INF/event-jar.xml'])
assert !file('sample-ratype/events/target/sample-event-DU-1.0.jar').exists()

// ratype and ra: the jar, and the unit that holds it with the required runtime jars, transitive ones too, installed as <artifactId>-DU
def own = [ratype: ['sample/RaType.class', 'META-INF/resource-adaptor-type-jar.xml'],
           ra: ['sample/Ra.class', 'META-INF/resource-adaptor-jar.xml']]
for (kind in own.keySet()) {
    def id = 'sample-' + kind
    assert names(id + '/target/' + id + '-1.0.jar').containsAll(own[kind])
    def du = id + '/target/' + id + '-DU-1.0.jar'
    def content = names(du)
    assert content.containsAll([id + '-1.0.jar', 'META-INF/deployable-unit.xml'])
    assert content.findAll { it.startsWith('library/') } == ['library/', 'library/javax.inject-1.jar', 'library/aopalliance-1.0.jar',
                                                             'library/slf4j-nop-1.7.36.jar', 'library/slf4j-api-1.7.36.jar'] as Set
    assert content.contains('sample-event-1.0.jar') == (kind == 'ratype')
    assert new File(repo, id + '-DU/1.0/' + id + '-DU-1.0.jar').bytes == file(du).bytes
}
