package sample; public class Ra {}
