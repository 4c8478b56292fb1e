package execution

typealias Executor = java.util.concurrent.Executor
