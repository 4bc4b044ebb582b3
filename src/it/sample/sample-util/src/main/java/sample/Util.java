package sample; public class Util {}
