def log = new File(basedir, 'build.log').text
assert log.contains('Error assembling DU')
assert log.contains('resource-adaptor-jar.xml')
