package sample; public class Event {}
