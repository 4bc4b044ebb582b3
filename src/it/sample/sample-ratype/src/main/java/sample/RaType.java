package sample; public class RaType {}
